package unnamed;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {
  private static int cursor;
  static long frameCount2 = 0L;
  private static int screenState;
  private static Display2 activeMenu;
  private static Painter canvas;
  private static boolean dirty;
  private static final String[] saveKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
  private static int hoverIndex;
  private static int idleTicks;
  private static int frameCounter = 0;
  private static int pairCount;
  private static int animStep;
  static Actor player;
  static Actor cursorSprite;
  static Actor bankParty;

  private static int[] cooldowns = new int[4];
  static int flags2;
  private static int pendingMenu;

  private static Item textBuffer = new Item();

  private static short[] frameSpeeds;
  private static short[] hitFlags = new short[6];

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

  static byte[] itemCounts = new byte[41];

  private static int barMaxWidth = 0;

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

  public static int[] gateFlags = null;

  private static int menuPage, lastMenuPage, choiceIndex, choiceCount;
  private static int[] availableIds;
  private static int slotLimit;
  private static boolean[] flags;
  private static int checkedCount;

  private static int centerX, drawY;

  private static int choiceScroll, pageOffset, listLength;

  private static int innerScroll = 0, firstLine = -1, innerScrollMax = 0;

  private static int rowHeight = 0;

  private static int arrowDirection = -1;

  static int cameraX2, cameraY2, cameraZ;
  private static int editA, editB, editC;
  private static boolean autoRepeat;
  private static boolean canAdvance;
  private static boolean flagC;
  private static boolean effectsEnabled;
  private static int[] availableIndices;
  private static int lineHeight;

  private static int inputTimer = 0;
  private static int[][] choiceTable = {
    {461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9},
    {462, 499, 3, 1, 19, 2, 10},
    {463, 500, 4, 1, 12, 1, 17, 1, 13},
    {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}
  };

  private static int[] headerIds = {353, 373, 363};

  private static int[][] angleTable = {
    null, null, {10000}, null, {4142, 10000, 24142}, null, {2679, 5773, 10000, 17320, 37320}
  };
  public static Object backBuffer;
  private static Object dataObjectB;
  private static Object normalImage;
  private static Object dataObjectE;
  static Tile[] sprites;
  static int currentMode;
  static int subMode;
  static int subState;
  static int subTimer;
  public static int sharedValue;
  static int activeFlags;
  private static boolean isAnimating;
  private static int visibleMin, visibleMax, visibleCount;
  private static int hitX, hitY, hitEnd;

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
    // below the rows. With innerH 200 and slotYs 45 that is 4 rows, 20 px left and 4 px per gap.
    // If innerH < slotYs there are no rows.
    int gapCount = (slotCount = innerH / slotYs) + 1;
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
        // one per bar segment. Only rows 0..2 have values; any further row shows level 0.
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

      if (!effectsEnabled) drawSlots(painter, 5, 6);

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

        drawSlots(painter, 3, 4);
      }
    }

    if (effectsEnabled) drawMoveList(painter);
  }

  private static void drawStatusPanel(Painter painter) {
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

      if (visibleMin > 1) tile.drawFrame(12, arrowX, upArrowY, 0);

      if (visibleMin + visibleCount - 1 < visibleMax) tile.drawFrame(13, arrowX, downArrowY, 0);

      // Drawn only when the first hitFlags triple is active. visibleMin counts from 1.
      drawScrollBar(20, drawY + 10, Metrics2.footerY - 65 - 34, Metrics2.footerY - 65 - 34, 4);
    }

    drawSlots(painter, -1, 4);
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
    handleScrollInput();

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

      if (player.attributes[2] == 18) {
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
      // is paged: linesPerRow = height / 19 and innerScrollMax = lines / linesPerRow. For a 300 px
      // box and 40 lines that gives 15 lines per page and pages 0..2, and the last page shows 40 %
      // 15 = 10 lines.
      if ((lineOffsets = Assets.wrapText(substr, panelWidth - 20 - 10))[0] * 17 > scrollBarHeight) {
        linesPerRow = scrollBarHeight / 19;
        innerScrollMax = lineOffsets[0] / linesPerRow;

        // firstLine is 1-based, so page 1 of 15-line pages starts at line 16.
        firstLine = innerScroll * linesPerRow + 1;

        if (innerScroll == innerScrollMax) linesPerRow = lineOffsets[0] % linesPerRow;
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

          painter.fillRoundRect(
              (panelWidth + panelWidth - 10) / 2,
              startY - 2,
              panelWidth,
              startY + 10 - 3,
              panelWidth - 10,
              startY + 10 - 3);

          painter.fillRoundRect(
              panelWidth - 10,
              bottomY + 2,
              (panelWidth + panelWidth - 10) / 2,
              bottomY + 11,
              panelWidth,
              bottomY + 2);
        }
      }
    }

    drawSlots(painter, -1, 4);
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
            initScrollBar(substr, Config.screenWidth - 40, Metrics2.footerY - 65 - 34);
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
  private static void saveOrLoadState(ByteStream DAT, boolean b) {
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
        addActiveFlag(0x0_0100);
        player.attributes[11] = 300;
        // Duration 300, raised to 400 when cameraZ is at least 200 and to 500 when it is at least
        // 300.
        if (cameraZ >= 300) player.attributes[11] += 200;
        else if (cameraZ >= 200) player.attributes[11] += 100;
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

      if (player.attributes[2] == 18) {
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
        if (currentMode != 0 || player.isBlocked() || player.isBusy() || Actor.isLocked())
          return false;
        break;

      case 1:
        if (currentMode != 1 && currentMode != 2) break;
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
}
