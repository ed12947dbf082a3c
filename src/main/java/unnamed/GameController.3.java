package unnamed;

/**
 * This holds the game's screen and UI state in static fields. paint switches on screenState and
 * draws one screen per call.
 */
public final class GameController implements Tickable, ScriptHost, LayoutConstants {
    private static boolean paused = false;
    private static int screenState;
    private static Display2 activeMenu;
    private static boolean dirty;
    /**
     * This is evaluated once, when the class initialises. The 40 matches the 40-pixel step used
     * for tile offsets in paint.
     */
    private static int cellWidth = pageCount * 40;
    private static int cellHeight = cellRows * 40;
    static int cameraX;
    static int cameraY;
    private static boolean loaded;
    private static int firstTileX;
    private static int firstTileY;
    private static int anchorX;
    private static int frameCount3;
    private static int frameCounter = 0;
    private static int hoverIndex;
    private static int animPhase;
    static Actor[] actors = null;
    static int spriteCount = 0;
    static Actor player;
    static Actor targetUnit;
    static Actor cursorSprite;
    static int flags2;
    private static Item textBuffer = new Item();
    private static short[] frameSpeeds;
    /**
     * This holds text ids indexed by item. Its 41 entries pair one-to-one with itemCounts, and
     * both are read with the same index in the item list.
     */
    public static final short[] animFrames = {460, 465, 461, 462,
        463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472, 473, 474, 475,
        476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489,
        490, 491, 492, 350, 493, 494, 495, 496, 316};
    static byte[] itemCounts = new byte[41];
    /**
     * Integer.MIN_VALUE means the message box has no title.
     */
    private static int pendingValue = Integer.MIN_VALUE;
    private static int listStep;
    private static int cursorRow;
    private static int listPageCount;
    private static int lastSpriteA;
    private static int listStepAlt;
    private static int leftCursor;
    private static Item altTextBuffer = new Item();
    private static short[] altWrappedLines;
    private static int altListSelection;
    private static int altListStep;
    private static int altListPage;
    private static Item rightTextBuffer = new Item();
    private static short[] altTable;
    private static int dialogMode;
    private static int dialogStage;
    private static Item tooltipBuffer = null;
    /**
     * This starts at -25, so the tooltip box height 25 + scrollY begins at 0.
     */
    private static int scrollY = -25;
    private static int scrollOffset2 = 0;
    static int menuIndex2 = 0;
    private static int fillCurrent = 0;
    public static int clickCount = 0;
    private static boolean hideIcons = false;
    private static int keyIndex;
    /**
     * These are text ids for the option list. Their count sets the number of rows and the hit
     * count.
     */
    private static short[] keyCodes = {282, 276, 277, 291};
    private static int menuPage;
    private static int choiceIndex;
    private static int choiceCount;
    private static int centerX;
    private static int drawY;
    private static int choiceScroll;
    private static int pageOffset;
    private static int listLength;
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
     * The first element of each row is the text id used as that entry's label.
     */
    private static int[][] choiceTable = {
        {461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9},
        {462, 499, 3, 1, 19, 2, 10},
        {463, 500, 4, 1, 12, 1, 17, 1, 13},
        {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
    private static int busyTicks;
    private static int transitionMode;
    private static boolean fadeInverted = false;
    /**
     * This holds layer-1 actors in draw order, capped at 400 by the array sizes.
     */
    private static short[] drawOrderSprites = new short[400];
    /**
     * This is indexed by actor index, not by sorted position.
     */
    private static int[] drawOrderKeys = new int[400];
    private static short[] overlaySprites = new short[400];
    private static int loadCounter = 0;
    private static short[] dialogIcons = {295, 317, 319, 320};
    private static short[] dialogWidths = {5, 6, 5, 4, 5, 4, 3, 4};
    private static short[][] buttonSprites = {
        {317, 279, 276, 277, 278, 280},
        {281, 274, 319, 320},
        {321, 322, 323, 324, 325, 326, 327},
        {545, 546, 547, 548, 549, 550, 551, 552, 553, 554,
            555, 556, 557, 558, 559, 560, 561, 562}
    };
    private static int stackDepth;
    private static int listOffset;
    private static boolean dialogClosing;
    /**
     * There are 4 slots, so stackDepth must stay within 0 to 3.
     */
    private static int[] dialogKinds = new int[4];
    private static int[] dialogChoices = new int[4];
    private static int[] menuItems2 = null;
    private static int[] menuEntryIndex = null;
    private static int altChoiceCount = 0;
    private static int[][] angleTable = {null, null, {10000}, null, {4142, 10000, 24142}, null, {2679, 5773, 10000, 17320, 37320}};
    private static int curveStep;
    private static int currentWorld;
    private static Item fontSet;
    public static Object backBuffer;
    private static Object dataObjectB;
    private static Object dataObjectC;
    private static Object normalImage;
    private static int savedCursor;
    static Tile[] sprites;
    static int currentMode;
    static boolean hudHidden;
    static int activeFlags;
    private static Actor hoverSprite;
    private static int cursorMask;
    static int hintStage;
    private static int animationFrame;
    private static int[] spriteOffsets;
    public static int doneMask;
    private static final StoreScreen adStore;
    private static int gridStep;
    private static int gridCount;
    private static int gridTop;
    private static int currentLayer;
    private static int menuHitCount;
    private static int menuHitTop;
    private static int menuHitSelection;
    private static boolean sendOnDraw;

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
                    Assets.loadText(savedCursor, 0, fontSet);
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
                        int listHeight = 25 * curveStep + (rowInset << 1);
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
                    System.arraycopy(menuItems2, listOffset, visibleItems, 0, visibleCount);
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
                        (arrows = sprites[17]).drawFrame(15, Config.screenWidth - arrows.frameSize(15, 0) >> 1, 122, 0);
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
                            if (enabled = (doneMask & 1 << menuEntryIndex[row + listOffset]) != 0) {
                                checkBoxes.drawFrame(2, boxX, boxY, 0);
                            } else {
                                checkBoxes.drawFrame(1, boxX, boxY, 0);
                            }
                        } else if (dialogKinds[stackDepth] == 2) {
                            enabled = !(dialogKinds[stackDepth] == 2 && isEntryLocked(textId - 321));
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
                        sprites[17].drawFrame(16, Config.screenWidth - sprites[17].frameSize(16, 0) >> 1, arrowY, 0);
                    }
                    // dialogWidths holds two soft-key ids per dialog kind, at kind * 2 and kind *
                    // 2 + 1. Its 8 entries therefore allow kinds 0 to 3, the same range as
                    // dialogIcons and buttonSprites.
                    short keyPair = dialogWidths[dialogKinds[stackDepth] << 1];
                    // && binds tighter than ||, so a closing dialog always shows keys -1 and 4,
                    // whatever its kind.
                    if (dialogKinds[stackDepth] == 3 && isToggleClear(dialogChoices[stackDepth]) || dialogClosing) {
                        drawSoftKeys(gx, -1, 4);
                    } else {
                        drawSoftKeys(gx, keyPair, keyPair + 1);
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
                        int offsetX = cameraX - (firstTileX - anchorX) * 40;
                        int offsetY = cameraY - (firstTileY - frameCount3) * 40;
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
                                    drawOrderKeys[index] = (actor.posY & 0xffff) << 16 | actor.posX & 0xffff;
                                    drawOrderSprites[sortedCount++] = index;
                                }
                            } else if (layer == 2) {
                                overlaySprites[overlayCount++] = index;
                            }
                        }
                        // The bounds are inclusive. With no layer-1 actors the call receives (0,
                        // -1).
                        sortByKey(0, sortedCount - 1);
                        boolean playerVisible = false;
                        for (int order = 0; order < sortedCount; order++) {
                            Actor actor;
                            (actor = actors[drawOrderSprites[order]]).draw(gx);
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
                        if (currentMode == 1 || currentMode == 2) {
                            for (int order = 0; order < sortedCount; order++) {
                                Actor actor;
                                if ((actor = actors[drawOrderSprites[order]]).type == 12 && (actor.flags & 0x10) == 0) {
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
                        if (playerVisible && !hudHidden) {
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
                                                if ((cursorMask & Actor.directionFlags[dir]) != 0) {
                                                    int frame = dir;
                                                    if (!hideIcons && isFlagClear(Actor.directionFlags[dir])) {
                                                        frame += 6;
                                                    }
                                                    arrows.drawFrame(frame, player.posX - cameraX + spriteOffsets[dir << 1],
                                                            player.posY - cameraY + spriteOffsets[(dir << 1) + 1], 0);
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
                                                int evenDirection = (direction = (directionOf(player.params[4] - targetUnit.posX, player.params[5] - targetUnit.posY) + 4)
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
                                                arrows.drawFrame(frame, targetUnit.posX - cameraX + Actor.directionX[arrowIndex] * 50,
                                                        targetUnit.posY - cameraY + Actor.directionY[arrowIndex] * 50, 0);
                                                if (oddDirection != -1) {
                                                    int secondIndex;
                                                    int secondFrame = secondIndex = 5 - (oddDirection >> 1) & 3;
                                                    if (!hideIcons && isFlagClear(Actor.directionFlags[arrowIndex])) {
                                                        secondFrame += 6;
                                                    }
                                                    arrows.drawFrame(secondFrame, targetUnit.posX - cameraX + Actor.directionX[secondIndex] * 50,
                                                            targetUnit.posY - cameraY + Actor.directionY[secondIndex] * 50, 0);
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
                                                int evenDirection = (direction = (directionOf(targetUnit.posX - hoverSprite.posX, targetUnit.posY - hoverSprite.posY) + 4) % 8)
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
                                                arrows.drawFrame(frame, targetUnit.posX - cameraX + Actor.directionX[arrowIndex] * 50,
                                                        targetUnit.posY - cameraY + Actor.directionY[arrowIndex] * 50, 0);
                                                if (oddDirection != -1) {
                                                    int secondIndex;
                                                    int secondFrame = secondIndex = 5 - (oddDirection >> 1) & 3;
                                                    if (!hideIcons && isFlagClear(Actor.directionFlags[arrowIndex])) {
                                                        secondFrame += 6;
                                                    }
                                                    arrows.drawFrame(secondFrame, targetUnit.posX - cameraX + Actor.directionX[secondIndex] * 50,
                                                            targetUnit.posY - cameraY + Actor.directionY[secondIndex] * 50, 0);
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
                                            if (hintStage == 2 && screenState == 13) {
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
                                            if (hintStage == 7) {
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
                                            drawTargetPanel(gx);
                                            int frameIndex = sprites[player.sheet].frameIndex(player.animation, player.frame);
                                            int[] origin;
                                            // Positions are scaled by 64 (<< 6) before the
                                            // trajectory is drawn. A pixel x of 10 becomes 640.
                                            int startX = (origin = sprites[player.sheet].framePosition(frameIndex, player.posX, player.posY))[0] << 6;
                                            int startY = origin[1] << 6;
                                            int endX = player.params[4] << 6;
                                            int endY = player.params[5] << 6;
                                            int power = player.params[3];
                                            drawTrajectory(gx, startX, startY, endX, endY, power, power, 218);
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
                                                    titleHeight = Assets.fontHeight();
                                                    Assets.setFont(normalImage);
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
                                            drawHudPanel(gx);
                                            break;
                                        case 3: {
                                            Assets.setFont(normalImage);
                                            int rowInset = 25 - Assets.fontHeight() >> 1;
                                            drawStatusBar(gx, 293, 5, 4);
                                            // The option-list geometry is recorded while drawing,
                                            // presumably so later input handling can hit-test
                                            // against the same rows.
                                            menuHitCount = keyCodes.length;
                                            menuHitTop = 85 - rowInset;
                                            menuHitSelection = keyIndex;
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
                                                        drawScrollArrows(gx);
                                                    }
                                                    Assets.setFont(normalImage);
                                                    // With && the item index is read only when effects
                                                    // are off.
                                                    if (!effectsEnabled && canUseItem(availableIndices[choiceIndex])) {
                                                        Item hint = Assets.loadString(335, null).concat(Assets.loadString(637, null));
                                                        int hintY = MenuLayout.listBottom + 5;
                                                        drawClipped(gx, hint, Config.screenWidth >> 1, hintY, 10, rowWidth - 10, normalImage, 1);
                                                    }
                                                    if (effectsEnabled) {
                                                        drawConfirmPrompt(gx);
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
                                                            drawConfirmPrompt(gx);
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
                                                        drawConfirmPrompt(gx);
                                                        break;
                                                    }
                                                    drawSoftKeys(gx, -1, 4);
                                                    break;
                                                }
                                                case 3:
                                                    drawJournalTab(gx);
                                                    break;
                                                case 4:
                                                    drawOptionsTab(gx);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case 5:
                                            drawMapScreen(gx);
                                            break;
                                        case 6:
                                            drawStatusBar(gx, 276, -1, 4);
                                            drawOptionList(gx, Config.screenWidth >> 1, 85);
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
                                            drawHelpPanel(gx);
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
                case 16 -> drawStoryScreen(painter);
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
                        adStore.paint(painter);
                    }
                }
                case 20 -> {
                    Painter gx = painter;
                    drawBackground(painter);
                    sprites[54].drawFrame(0, 0, 0, 0);
                    drawMapScreen(gx);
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
                    layoutTable(Layout2.rowStart, Layout2.rowCount);
                    drawTable(Config.screenWidth >> 1, Layout2.rowStart, Layout2.rowCount, Layout2.rowSelection, 1);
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
        if (screenState == 13 && !hudHidden) {
            drawDirectionIcon();
            drawHeader();
        }
    }
}
