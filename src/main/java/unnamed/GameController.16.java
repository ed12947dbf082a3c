package unnamed;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {

    private static boolean paused = false;
	private static int frameDelta;
	private static int screenState;

    private static int cellWidth = GameController.pageCount * 40;
    private static int cellHeight = GameController.cellRows * 40;

	private static int firstTileY;
	private static int anchorX;
	private static int frameCount3;
	private static int frameCounter = 0;
	private static int hoverIndex;
	private static int animPhase;

    static int spriteCount = 0;

	private static short[] indexMap;
	static Actor cursorSprite;
	static int cursorSprite2;

	private static Item rightTextBuffer = new Item();
	private static Item leftTextBuffer = new Item();

	private static int mode = 0;
	private static int cursorY2 = -40;
	private static int menuPage;
	private static int choiceIndex;
	private static int choiceCount;
	private static int choiceScroll;
	private static int pageOffset;
	private static int innerScrollMax = 0;
	static int cameraX2;

	private static boolean flagC;
	private static boolean effectsEnabled;
	private static boolean confirmFlag;

	public static int clickCount2 = 0;
	private static int stackDepth;
	private static int listOffset;
	private static boolean dialogClosing;
	private static int[] dialogKinds = new int[4];
	private static int[] dialogChoices = new int[4];

	private static int[] menuItems2 = null;
    private static int altChoiceCount = 0;
	private static int[] valueTable;

	private static Object dataObjectB;
	private static Object normalImage;

	static Tile[] sprites;
	static int currentMode;
	static int flags2;
	static boolean inputBlocked;
	private static int columnCount;
	static int activeFlags;
    private static int visibleMin;
    private static int visibleMax;
    private static int visibleCount;

	private static boolean ready;
	private static int elapsedMillis;

	private static int itemCount, sequence3;
	public static int buildMode;
	private static short sequence4;
	public static int doneMask;

	private static int pendingAlerts;
	private static int alertTicks;

	private static final Component adStore;

	private static int hitX, hitY, hitEnd;

	private static int gridStep, gridCount, gridTop;

	private static int currentLayer;
	private static int savedSlotCount, savedY, savedSlot;

	private static int lastChoice;
	private static int dialogTop;

	private static boolean autoScroll;

	private int centerX = 50;
	private int centerY = Screen.height - 80;
	private int iconFrame, iconIndex, iconTick;
	private boolean dragActive;
	private boolean inputPending = false;
	private boolean sameSlot = false;

	/**
	 * A >> 1 after a subtraction halves the difference, which centres the arrow. The down arrow
	 * shows while the last visible row, visibleMin + visibleCount - 1, is below visibleMax. For
	 * example, 1 + 5 - 1 = 5 < 8.
	 */
	private static void drawScrollArrows(int top, int height) {
		Tile bar = sprites[17];
		if (visibleMin > 1) {
			bar.drawFrame(15, Screen.width - bar.frameWidth(15) >> 1, top + 2, 0);
		}
		if (visibleMin + visibleCount - 1 < visibleMax) {
			int tileH = bar.frameHeight(16, 0) >> 1;
			bar.drawFrame(16, Screen.width - bar.frameWidth(16) >> 1, top + height - tileH - 2, 0);
		}
	}

	/**
	 * Time accumulates only while ready. Frames before that are not counted.
	 */
	private static void advanceScrollTick() {
		if (!ready) {
			return;
		}
		elapsedMillis += frameDelta;
	}

	/**
	 * Read order must match write order field for field, with sequence4 as a short, or saved data
	 * loads into the wrong fields.
	 */
	private static void serializeState(DataStream stream, boolean write) {
		if (write) {
			stream.writeInt(elapsedMillis);
			stream.writeInt(itemCount);
			stream.writeInt(sequence3);
			stream.writeInt(buildMode);
			stream.writeShort(sequence4);
			return;
		}
		elapsedMillis = stream.readInt();
		itemCount = stream.readInt();
		sequence3 = stream.readInt();
		buildMode = stream.readInt();
		sequence4 = stream.readShort();
	}

	/**
	 * Shifting an int uses only the low five bits of bit, so bit must be 0 to 31; 32 would set bit
	 * 0 again. Only the first set of a bit raises an alert and restarts alertTicks.
	 */
	static void setPressedBit(short bit) {
		if ((doneMask & (1 << bit)) == 0) {
			doneMask |= 1 << bit;
			pendingAlerts |= 1 << bit;
			alertTicks = 0;
		}
	}

	/**
	 * The checks run in a fixed order, so when several direction codes are held, the first match
	 * picks the frame. The codes match the pad in pointerPressed: 513 above centre, 32770 below,
	 * 2052 left, 8200 right. Frame 21 is the neutral pad.
	 */
	private void drawDirectionIcon() {
		Tile headerBar = sprites[74];

		int spriteHalf = headerBar.frameWidth(21) >> 1;

		if (hasFrameFlag(513)) {
			headerBar.drawFrame(22, centerX - spriteHalf, centerY - spriteHalf, 0);
		} else if (hasFrameFlag(8200)) {
			headerBar.drawFrame(23, centerX - spriteHalf, centerY - spriteHalf, 0);
		} else if (hasFrameFlag(32770)) {
			headerBar.drawFrame(24, centerX - spriteHalf, centerY - spriteHalf, 0);
		} else if (hasFrameFlag(2052)) {
			headerBar.drawFrame(25, centerX - spriteHalf, centerY - spriteHalf, 0);
		} else {
			headerBar.drawFrame(21, centerX - spriteHalf, centerY - spriteHalf, 0);
		}
	}

	/**
	 * A row is 25 px high, so index = (y - top) / 25. For example, savedY 100 and y 160 give row
	 * 2. A different row is reached one step at a time, so each step's side effects run. Tapping
	 * the row already selected, without a drag, queues 4112 and clears inputPending, so a
	 * following drag is ignored.
	 */
	private void handleListPointer(int x, int y) {
		new StringBuffer().append("x:").append(x).append(" y:").append(y).toString();
		switch (screenState) {
			case 4:
			case 17:
				int rows = savedSlotCount;
				int rowHeight = rows * 25;
				int rowsY = savedY;
				if (y >= rowsY && y < rowsY + rowHeight) {
					int newIndex = (y - rowsY) / 25;
					if (newIndex != savedSlot) {
						int shift = Math.abs(savedSlot - newIndex);
						int dir = newIndex > savedSlot ? 1 : -1;
						for (int i = 0; i < shift; i++) {
							advanceSlot(dir);
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				break;
			case 7:
				if (dialogClosing) {
					return;
				}
				// menuItems2 must be non-null in state 7. stackDepth indexes arrays of length 4,
				// so it must be 0 to 3.
				int itemCount = menuItems2.length;
				int rowsToShow = itemCount > MenuLayout.maxVisibleRows ?
						MenuLayout.maxVisibleRows : itemCount;
				int rowHeight2 = rowsToShow * 25;
				int selected = dialogChoices[stackDepth];
				int rowTop = 136;
				if (y >= rowTop && y < rowTop + rowHeight2) {
					int index = listOffset + (y - rowTop) / 25;
					if (selected != index) {
						// For dialog kind 2, only the first altChoiceCount rows can be selected.
						if (dialogKinds[stackDepth] != 2 || index < altChoiceCount) {
							dialogChoices[stackDepth] = index;
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				int listLength = dialogKinds[stackDepth] == 2 ? altChoiceCount : itemCount;
				if (listLength > MenuLayout.maxVisibleRows) {
					Tile bar = sprites[17];
					// The arrow hit boxes are twice the frame size. The upper box sits just above
					// the list and the lower one just below it.
					int arrowH = bar.frameHeight(15, 0) << 1;
					int arrowW = bar.frameWidth(15) << 1;

					int arrowX = Screen.width - arrowW >> 1;
					int upperY = rowTop - arrowH;
					int lowerY = rowTop + rowHeight2;
					if (x >= arrowX && x <= arrowX + arrowW) {
						if (y >= upperY && y <= upperY + arrowH) {
							scrollMenu(-1);
							inputPending = false;
							// Return so one press cannot also reach the lower-arrow check.
							return;
						}
						if (y >= lowerY && y <= lowerY + arrowH) {
							scrollMenu(1);
							inputPending = false;
						}
					}
				}
				break;
			case 16:
				int rows2 = savedSlotCount;
				int rowHeight3 = rows2 * 25;
				int rowsY2 = savedY;
				if (y >= rowsY2 && y < rowsY2 + rowHeight3) {
					int newIndex = (y - rowsY2) / 25;
					if (newIndex != savedSlot) {
						int shift = Math.abs(savedSlot - newIndex);
						int dir = newIndex > savedSlot ? 1 : -1;
						for (int i = 0; i < shift; i++) {
							if (dir == 1) {
								moveCursorDown();
							} else {
								moveCursorUp();
							}
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				break;
		}
	}

	private void drawHeader() {
		Tile headerBar = sprites[74];

		headerBar.drawFrame(1, 10, 15, 0);
		headerBar.drawFrame(0, Screen.width - headerBar.frameWidth(0) - 10, 15, 0);

		switch (currentMode) {
			case 0:
				iconIndex = 0;
				break;
			case 1:
				iconIndex = 1;
				break;
			case 3:
				iconIndex = 2;
				break;
		}

		headerBar.drawAnimFrame(iconIndex, iconFrame, Screen.width - headerBar.frameWidth(6),
				Screen.height - headerBar.frameHeight(6, 0), 0);
		// Wraps per animation. iconIndex keeps its value when currentMode is not 0, 1 or 3.
		iconFrame++;
		if (iconFrame >= headerBar.frameCount(iconIndex)) {
			iconFrame = 0;
		}

		if (autoScroll) {
			headerBar.drawAnimFrame(3, iconTick, Screen.width - (headerBar.frameWidth(18) << 1) + 8,
					Screen.height - (headerBar.frameHeight(18, 0) << 1) + 8, 0);
			iconTick++;
			if (iconTick >= headerBar.frameCount(3)) {
				iconTick = 0;
			}
		}

		// The orb button is drawn only when activeFlags is 0. The press test for state 13 in
		// pointerPressed uses the same geometry.
		if (activeFlags == 0) {
			int orbX = Screen.width - headerBar.frameWidth(17);
			int orbY = PanelLayout.panelOffsetX - headerBar.frameHeight(17, 0) - 5;
			headerBar.drawFrame(17, orbX, orbY, 0);
			headerBar.drawFrame(14, orbX + (headerBar.frameWidth(14) >> 1),
					orbY + (headerBar.frameHeight(14, 0) >> 1) - 3, 0);
		}
	}

	private void handleOptionPointer(int x, int y) {
		Tile bar = sprites[74];
		Tile bar2 = sprites[15];
		switch (currentLayer) {
			case 3: {
				int rowCount = savedSlotCount;
				int rowHeight3 = rowCount * 25;
				int rowsY3 = savedY;
				if (y >= rowsY3 && y < rowsY3 + rowHeight3) {
					int newIndex = (y - rowsY3) / 25;
					if (newIndex != savedSlot) {
						int shift = Math.abs(savedSlot - newIndex);
						int dir = newIndex > savedSlot ? 1 : -1;
						for (int i = 0; i < shift; i++) {
							advanceTab(dir);
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				break;
			}
			case 4: {
				int tabH = bar2.frameHeight(2, 4);
				if (!effectsEnabled && !flagC) {
					if (x >= 5 && y >= tabH + 25) {
						if (menuPage != 3) {
							// Finds the grid row containing y. Rows past pageOffset are skipped.
							for (int i = 0; i < gridCount; i++) {
								if (y < gridTop + i * gridStep ||
										y > gridTop + (i + 1) * gridStep ||
										y > gridTop + pageOffset * gridStep) {
									continue;
								}
								choiceIndex = i + choiceScroll;
								break;
							}
							if (y >= gridTop &&
									y <= gridTop + pageOffset * gridStep) {
								// A second tap on the same choice queues 4112 as a confirm.
								if (lastChoice == choiceIndex) {
									sameSlot = true;
								} else {
									sameSlot = false;
								}
								lastChoice = choiceIndex;
								if (sameSlot && !dragActive) {
									queueInput(4112);
									sameSlot = false;
									inputPending = false;
								}
							}
							return;
						}
						// This layout must match the drawing of page 3. Leftover height goes into
						// maxPerCol + 1 gaps. For example, actionZoneH 200 and itemPitch 45 give
						// maxPerCol 4, gapPx 20 and gapBetween 4.
						int topPad = bar2.frameHeight(2, 0);
						int gap = bar2.frameHeight(44, 0);
						int labelH = bar2.frameWidth(12);
						int subH   = bar2.frameHeight(12, 0);
						int boxSizeW = (bar2.frameWidth(9) + 1) * 10;
						int leftX = (Screen.width - boxSizeW) >> 1;
						int rowWidth = Screen.width - 10;
						Assets.setFont(dataObjectB);
						int contentH = Assets.getFontHeight();
						Assets.setFont(normalImage);
						int contentInnerH = Assets.getFontHeight();
						int txtHeight = contentH * 3;
						int boxSizeH = (labelH + 10) << 1;
						int totalNeeded = topPad + 25 + gap + gap + txtHeight + boxSizeH;
						int actionZoneH = Screen.height - 32 - 5 - totalNeeded;
						int itemPitch = contentInnerH + 6 + subH;
						int maxPerCol = actionZoneH / itemPitch;
						int cols = maxPerCol + 1;
						int gapPx = actionZoneH - maxPerCol * itemPitch;
						int gapBetween = gapPx / cols;
						int startY = topPad + 25 + gap + gap + (gapBetween >> 1);
						int colStep = itemPitch + gapBetween;
						int endY = startY + colStep * 3;
						int rightBtnY = labelH + 10 << 1;
						if (y > startY) {
							// The strip below the three entries holds arrows either side of the
							// screen centre. They keep choiceIndex within 0 to 2.
							if (y >= endY) {
								if (y < endY + rightBtnY) {
									int arrowReach = bar.frameWidth(26) + 10;
									if (x < Screen.width >> 1 && x > (Screen.width >> 1) - arrowReach && choiceIndex > 0) {
										choiceIndex = --choiceIndex % 3;
									} else if (x > Screen.width >> 1 && x < (Screen.width >> 1) + arrowReach && choiceIndex < 2) {
										choiceIndex++;
									}
								}
								break;
							}
							if (x > 5 && x < rowWidth + 5) {
								int bySlot = (y - startY) / colStep;
								if (!confirmFlag) {
									if (!dragActive) {
										choiceIndex = bySlot;
										queueInput(4112);
										inputPending = false;
									}
								} else {
									if (choiceIndex != bySlot) {
										choiceIndex = bySlot;
										return;
									}
									if (!dragActive) {
										if (x < leftX) {
											queueInput(2052);
										} else if (x > leftX + boxSizeW) {
											queueInput(8200);
										}
									}
								}
							}
						}
						break;
					}
				} else {
					// On page 1, two 28 x 20 px buttons at hitX queue 513 (at hitY) and 32770 (at
					// hitEnd). They apply only while innerScrollMax is positive.
					if (menuPage == 1 && innerScrollMax > 0 && x >= hitX &&
							x <= hitX + 28) {
						if (y >= hitY && y <= hitY + 20) {
							queueInput(513);
							break;
						}
						if (y >= hitEnd && y <= hitEnd + 20) {
							queueInput(32770);
						}
					}
					break;
				}
				break;
			}
			case 6: {
				int rowCount = savedSlotCount;
				int rowHeight3 = rowCount * 25;
				int rowsY3 = savedY;
				if (y >= rowsY3 && y < rowsY3 + rowHeight3) {
					int newIndex = (y - rowsY3) / 25;
					if (newIndex != savedSlot) {
						int shift = Math.abs(savedSlot - newIndex);
						int dir = newIndex > savedSlot ? 1 : -1;
						for (int i = 0; i < shift; i++) {
							if (dir == 1) {
								moveCursorDown();
							} else {
								moveCursorUp();
							}
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				break;
			}
			case 11: {
				// Two buttons flank a row of columnCount cells, each 14 px wide. For example,
				// width 240 and columnCount 6 give kx 53 and ky 167.
				int kx = (Screen.width >> 1) - (columnCount * 14 >> 1) - 15 - 10;
				int ky = (Screen.width >> 1) - (columnCount * 14 >> 1) + 15 + 14 *
						columnCount - 10;
				int tileW = sprites[2].frameWidth(37) + 10;
				int tileH = sprites[2].frameHeight(37, 0) + 10;
				if (y >= dialogTop && y <= dialogTop + tileH) {
					if (x >= kx && x <= kx + tileW) {
						queueInput(2052);
						break;
					}
					if (x >= ky && x <= ky + tileW) {
						queueInput(8200);
					}
				}
				break;
			}
		}
	}

	public final void pointerPressed(int x, int y) {
		// State 19 hands the pointer entirely to adStore, before inputPending is set, so no drag
		// follows.
		if (screenState == 19) {
			adStore.handlePointer(x, y);
			return;
		}
		inputPending = true;
		if (screenState == 13) {
			// on-screen direction pad around the icon centre
			GameController self = this;
			int spriteHalf = (sprites[74].frameWidth(21) >> 1) + 20;
			int sizeD = spriteHalf << 1;
			int dragOriginX = self.centerX - spriteHalf;
			int dragOriginY = self.centerY - spriteHalf;
			// The hit square reaches 20 px past the icon's half-width. The 20 x 20 px middle (±10
			// around centre) is a dead zone and queues nothing.
			if (x >= dragOriginX &&
					x <= dragOriginX + sizeD &&
					y >= dragOriginY && y <= dragOriginY + sizeD &&
					(x <= self.centerX - 10 ||
							x >= self.centerX + 10 ||
							y <= self.centerY - 10 ||
							y >= self.centerY + 10)) {
				// Within ±18 px of the centre row, a press is left or right. The opposite code is
				// released first so both sides are never held at once.
				if (y > self.centerY - 18 && y < self.centerY + 18) {
					if (x < self.centerX - 10) {
						queueRelease(8200);
						queueInput(2052);
					} else if (x > self.centerX + 10) {
						queueRelease(2052);
						queueInput(8200);
					}
				} else if (x > self.centerX - 18 &&
						x < self.centerX + 18) {
					if (y < self.centerY - 10) {
						queueRelease(32770);
						queueInput(513);
					} else if (y > self.centerY + 10) {
						queueRelease(513);
						queueInput(32770);
					}
				}
			}
		}
		handleListPointer(x, y);
		GameController self = this;
		Tile topBar = sprites[74];
		Tile midBar = sprites[15];
		Tile bottomBar = sprites[13];
		switch (screenState) {
			case 10: {
				int kx = (Screen.width >> 1) - (columnCount * 14 >> 1) - 15 - 10;
				int ky = (Screen.width >> 1) - (columnCount * 14 >> 1) + 15 + 14 *
						columnCount - 10;
				int tileW = sprites[2].frameWidth(37) + 10;
				int tileH = sprites[2].frameHeight(37, 0) + 10;
				if (y >= dialogTop && y <= dialogTop + tileH) {
					if (x >= kx && x <= kx + tileW) {
						queueInput(2052);
						break;
					}
					if (x >= ky && x <= ky + tileW) {
						queueInput(8200);
					}
				}
				break;
			}
			case 13: {
				if (!inputBlocked) {
					int reloadX = Screen.width - topBar.frameWidth(0) - 10;
					int reloadY = topBar.frameHeight(0, 0) + 10;
					if (y >= 10 && y <= reloadY) {
						if (x >= reloadX &&
								x <= reloadX + topBar.frameWidth(0)) {
							queueInput(8912960);
						} else if (x >= 10 && x <= topBar.frameWidth(1) + 10) {
							queueInput(32);
						}
					}
					int orbX2 = Screen.width - topBar.frameWidth(17);
					int orbY = PanelLayout.panelOffsetX - topBar.frameHeight(17, 0) - 5;
					if ((mode == 2 || mode == 3) && x >= cursorY2 &&
							y >= PanelLayout.panelOffsetX &&
							y <= PanelLayout.panelOffsetX + bottomBar.frameHeight(0, 0)) {
						queueInput(131072);
					}
					if (x >= orbX2 && y >= orbY &&
							y <= orbY + topBar.frameHeight(17, 0)) {
						queueInput(262144);
					}
					if (x >= Screen.width - topBar.frameWidth(6) &&
							y >= Screen.height - topBar.frameHeight(6, 0)) {
						queueInput(4112);
					}
				}
				break;
			}
			case 14: {
				if (inputBlocked) {
					break;
				}
				int tabH = midBar.frameHeight(2, 4);
				self.handleOptionPointer(x, y);
				if (currentLayer != 4) {
					break;
				}
				// Tabs are 32 px wide from x 5 to 160. The page changes one step at a time, so
				// each step's handling runs.
				if (y >= 25 && y <= tabH + 25 && x > 5 && x <= 160) {
					int column = (x - 5) / 32;
					if (column != menuPage) {
						int shift = Math.abs(column - menuPage);
						int dir = column < menuPage ? -1 : 1;
						for (int i = 0; i < shift; i++) {
							if (dir == -1) {
								selectPreviousPage();
							} else {
								selectNextPage();
							}
						}
					}
				}
				if (effectsEnabled || menuPage == 3 || pageOffset >= choiceCount) {
					break;
				}
				int rightBtnX = (Screen.width - (topBar.frameWidth(26) << 1) >> 1) - 10;
				int leftBtnX = rightBtnX + topBar.frameWidth(26) + 10;
				int footerY = Metrics2.extraOffset - (midBar.frameWidth(44) << 1);
				if (y >= footerY && y <= footerY + topBar.frameHeight(26, 0)) {
					if (x >= rightBtnX && x <= rightBtnX + topBar.frameWidth(26)) {
						queueInput(513);
						break;
					}
					if (x >= leftBtnX && x <= leftBtnX + topBar.frameWidth(28)) {
						queueInput(32770);
					}
				}
				break;
			}
		}
		// Outside state 13, the bottom 25 px have 30 px corners that queue 32 (left) and 8912960
		// (right).
		if (screenState != 13 && y >= Screen.height - 25) {
			if (x <= 30) {
				queueInput(32);
			}
			if (x >= Screen.width - 30) {
				queueInput(8912960);
			}
		}
		if ((screenState == 24 || screenState == 20 ||
				currentLayer == 5)) {
			Tile pageBar = sprites[17];
			int arrowX = Screen.width - pageBar.frameWidth(15) >> 1;
			int arrowYDown = Layout2.scrollTop + Layout2.scrollHeight - pageBar.frameHeight(15, 0) + 4;
			int arrowYUp = Layout2.scrollTop - 4;
			int arrowSize = pageBar.frameWidth(15) << 1;
			int arrowH = pageBar.frameHeight(15, 0);
			if (x >= arrowX && x <= arrowX + arrowSize) {
				if (y >= arrowYUp && y <= arrowYUp + arrowH) {
					queueInput(513);
				} else if (y >= arrowYDown && y <= arrowYDown + arrowH) {
					queueInput(32770);
				}
			}
		}
		if (currentLayer == 2) {
			Tile actionBar = sprites[74];
			int btnX = Screen.width - actionBar.frameWidth(12) - 15 -
					actionBar.frameWidth(13) + 20;
			int btnY = Screen.height - actionBar.frameHeight(12, 0) - 3;
			int btnW = actionBar.frameWidth(12);
			int btnH = actionBar.frameHeight(12, 0);
			if (x >= btnX && x <= btnX + btnW && y >= btnY &&
					y <= btnY + btnH) {
				queueInput(128);
			}
		}
	}

	private static void drawRepeatedTile(Painter painter, int x, int y, int width) {
		int tileW = sprites[74].frameWidth(30);
		int oldClipX = painter.getClipX();
		int oldClipY = painter.getClipY();
		int oldClipW = painter.getClipWidth();
		int oldClipH = painter.getClipHeight();
		painter.setClip(x, 0, width, Screen.height);
		// Rounds up so the last, partly clipped tile covers the width. For example, width 100 and
		// tileW 30 give 4 tiles, the last cut to 10 px. tileW must not be 0.
		int count = width / tileW + (width % tileW == 0 ? 0 : 1);
		for (int i = 0; i < count; i++) {
			sprites[74].drawFrame(30, x, y, 0);
			x += tileW;
		}
		// Restores the caller's clip, because setClip above replaced it.
		painter.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Drags count only after a press on this controller. dragActive stops the tap-to-confirm
	 * branches from firing while the pointer moves.
	 */
	public final void pointerDragged(int x, int y) {
		if (inputPending) {
			dragActive = true;
			handleListPointer(x, y);
			handleOptionPointer(x, y);
		}
	}

	/**
	 * Releases every code the pointer handlers can queue, so no direction or button stays held
	 * after the pointer lifts.
	 */
	public final void resetInputState() {
        autoScroll = false;
        inputPending = false;
		dragActive = false;
		queueRelease(32);
		queueRelease(8912960);
		queueRelease(128);
		queueRelease(131072);
		queueRelease(262144);
		queueRelease(513);
		queueRelease(32770);
		queueRelease(2052);
		queueRelease(8200);
		queueRelease(4112);
	}
}
