package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {

	/**
	 * Switches screens, doing the one-time setup each target needs. Target states not listed here
	 * only change screenState. nextState is reset to -1 so that update() brings it to 0 on the
	 * first frame of the new state.
	 */
	private static void setState2(int state) {
		switch(state) {
		case 1:
			Tile tile_2;
			(tile_2 = sprites[0]).loadImage("/logo.png");
			// 240000/80 = 3000 units, counted down by frameDelta in update() before moving on to
			// state 2.
			timer = 240000/80;
			clearCanvas();
			Tile.setRenderer(canvas);
			tile_2.drawFrame(0, Config.screenWidth / 2, Config.screenHeight / 2, 0);
			break;
		case 2:
			// Frees the first splash's data before the second one is loaded.
			sprites[0].clearData();
			(tile_2 = sprites[1]).loadImage("/wb.png");
			tile_2.flags |= 4096;
			timer = 240000/80;
			clearCanvas();
			Tile.setRenderer(canvas);
			tile_2.drawFrame(0, Config.screenWidth / 2, Config.screenHeight / 2, 0);
			break;
		case 3:
			Tile.setRenderer(canvas);
			sprites[54].drawFrame(0, 0, 0, 0);
			sprites[53].drawAt(currentWorld >= 0 ? currentWorld : 0, unnamed.LayoutConstants.HALF_SIZE, 5, 1);
			timer = 240000/80;
			break;
		case 5:
			sprites[1].clearData();
			sprites[1] = null;
			// Rebuilds sprites[1] from its descriptor so the splash image data is no longer held.
			sprites[1] = new Tile(spriteData[1]);
			clearCanvas();
			prepareLoading(0);
			loadCounter = 0;
			// Steps 0 to 3 of the state-5 loader are fixed setup, and steps 4 to loadTotal-1 each
			// load one asset. With baseCount 10, loadTotal is 14 and step 14 moves on to state 3.
			loadTotal = baseCount + 4;
			break;
		case 11:
			clearCanvas();
			loadCounter = 0;
			loadTotal = 100;
			break;
		case 20:
			prepareInfoScreen();
			break;
		case 22:
			showMessage(-1, 604+24);
			timer = 1440000/240;
			break;
		case 23:
			// Coming from the title screen (6), no level is loaded, so the teardown is skipped.
			if (screenState != 6) {
				short[] i;
				// gateRanges entries are half-open [start, end) script ranges. Entry 0 is shared,
				// and entry currentLevel+1 belongs to the current level.
				for (int f = (i = gateRanges[0])[0]; f < i[1]; ++f) {
					camera.unloadScript(f);
				}
				for (int f = (i = gateRanges[currentLevel + 1])[0]; f < i[1]; ++f) {
					camera.unloadScript(f);
				}
				camera.clearFrames();
				camera.unloadAll();
				camera.resetGlobals();
				releaseLevel();
				releaseActors();
				releaseEffects();
				releaseMap();
				releaseHud();
				layers = null;
				layerCount = 0;
				// Asks for collection after dropping every level reference, before the level
				// assets load.
				System.gc();
			}
			loadCounter = 0;
			sprites[54].selectSet(86);
			sprites[53].selectSet(84);
			clearCanvas();
			Tile.setRenderer(canvas);
			sprites[54].drawFrame(0, 0, 0, 0);
			sprites[53].drawAt(currentWorld >= 0 ? currentWorld : 0, unnamed.LayoutConstants.HALF_SIZE, 5, 1);
			prepareLoading(1);
			loadTotal = 0;
			loadTotal = baseCount;
			playSound(4, true);
			break;
		}
		screenState = state;
		nextState = -1;
	}

	/**
	 * Runs one frame of the screen state machine. Any exception is printed and swallowed, so a
	 * failing frame does not stop later calls.
	 */
	private static synchronized void update() {
		try {
			unnamed.GameController.levelComplete = false;
			++frameCount;
			// Counts frames since the last setState2 call.
			++nextState;
			if (checkInterrupt()) {
				audio.setMode(1);
				playSound(4, true);
				audio.setMode(0);
			}
			switch (screenState) {
			case 6:
				if (isPressed(8912992)) {
					setSoundEnabled(isPressed(32));
					clearInputState(0);
					stackDepth = 0;
					dialogKinds[stackDepth] = 0;
					dialogChoices[stackDepth] = 0;
					listOffset = 0;
					setState2(23);
				}
				return;
			case 1:
				if ((timer -= frameDelta) <= 0)
					setState2(2);
				return;
			case 2:
				if ((timer -= frameDelta) <= 0)
					setState2(5);
				return;
			case 3:
				timer -= frameDelta;
				if (!isPressed(4112) && timer > 0)
					return;
				setState2(6);
				return;
			case 0:
				// The off-screen surface is one whole cell bigger than the canvas on each axis
				// (see cellWidth).
				canvas = (surface = Assets.create(cellWidth, cellHeight))
						.getPainter();
				for (int f = 0; f < 81; ++f)
					sprites[f] = new Tile(spriteData[f]);
				byte[] abyte;
				int i;
				int i2;
				int f = 0;
				abyte = ResourceReader.readResource(74);
				// four little-endian bytes per entry
				for (i = 0, i2 = 0, f = 0; f < dataTable.length; ++f) {
					dataTable[f] = (abyte[i++]) & 255
							| (abyte[i++] & 255) << 8
							| (abyte[i++] & 255) << 16
							| (abyte[i++] & 255) << 24;
					i = i2 += 4;
				}
				cellWidthTemp = Assets.loadHeader(ResourceUtil
						.loadResource("/hdr"));
				unnamed.GameController.fontSet = new Item("");
				byte[] e, e3, e2, e4;
				e = ResourceReader.readResource(76);
				e3 = ResourceReader.readResource(75);
				normalImage = backBuffer = Assets.load(Assets.combine(e,
						e.length), e3);
				Assets.prepare(backBuffer);
				dataObjectE = dataObjectB = Assets
						.createImage(loadPaletteImage(e, ResourceReader.readResource(77)));
				dataObjectC = Assets.createImage(loadPaletteImage(e, ResourceReader
						.readResource(78)));
				e2 = ResourceReader.readResource(80);
				e4 = ResourceReader.readResource(79);
				Assets.prepare(normalImage = Assets.load(Assets.combine(e2,
						e2.length), e4));
				dataObjectE = Assets.createImage(loadPaletteImage(e2, ResourceReader
						.readResource(81)));
				adStore.setTitle(ResourceUtil
						.loadResource("/moregames"));
				Object[] items;
				(items = new Object[5])[0] = backBuffer;
				items[2] = normalImage;
				items[3] = backBuffer;
				items[4] = dataObjectE;
				items[1] = backBuffer;
				adStore.setItems(items);
				// A failure here is only logged, so start-up still reaches the first splash.
				try {
					ResourceReader rs = new ResourceReader(82);
					sprites[0].readData(rs);
					rs.close();
					rs = new ResourceReader(83);
					sprites[1].flags = 112;
					sprites[1].readData(rs);
					rs.close();
					sprites[17].selectSet(136);
				} catch (Exception e9) {
					System.out.println(new StringBuilder(
							"LoadLogoSplashSprites:").append(e9)
							.toString());
					e9.printStackTrace();
				}
				flagBits |= 2;
				selectTrack(0, false);
				// a negative result encodes the index as -1 - index
				if ((currentWorld = Assets.findIndex(currentWorld)) < 0) {
					currentWorld = -1 - currentWorld;
					setState2(4);
					return;
				}
				setState2(1);
				return;
			case 26:
				updateCamera();
				updateActors();
				updateEffects();
				// Mode 1 counts busyTicks up and switches after 11 ticks. Entering state 13 keeps
				// mode 1 set. Mode 2 counts back down to 0.
				if (transitionMode == 1) {
					++busyTicks;
					if (busyTicks > 10) {
						if (pendingState != 13)
							transitionMode = 0;
						setState2(pendingState);
					}
				} else if (transitionMode == 2) {
					--busyTicks;
					if (busyTicks <= 0) {
						transitionMode = 0;
						if (pendingState == 13)
							setFlagBit(2);
						setState2(pendingState);
					}
				}
				return;
			case 5:
				// Collection runs before and after every loading step to keep the heap low between
				// assets.
				System.gc();
				try {
					if (loadCounter == 0) {
						loadProfile();
					} else if (loadCounter == 1) {
						audio.setListener(unnamed.GameController.instance);
					} else if (loadCounter == 2) {
						// this step loads nothing
					} else if (loadCounter == 3) {
						(camera = new ActionVm())
								.setHost(GameApp.app);
						camera.clearFrames();
						camera.unloadAll();
						camera.resetGlobals();
					} else if (loadCounter < loadTotal) {
						loadNextAsset();
					} else if (loadCounter == loadTotal) {
						selectTrack(0, true);
						setState2(3);
					}
					// Only reached when the step did not throw. A failed step is retried on the
					// next frame.
					++loadCounter;
				} catch (Exception localIOException2) {
					System.out.println(new StringBuilder(
							"UpdateMainLoading:").append(
							localIOException2).toString());
					localIOException2.printStackTrace();
				}
				System.gc();
				return;
			case 11:
				updateLevelLoading();
				return;
			case 23:
				try {
					loadNextAsset();
					// On an exception the counter stays put, so the completion check below cannot
					// fire on that frame.
					++loadCounter;
				} catch (Exception localIOException3) {
					localIOException3.printStackTrace();
				}
				if (loadCounter == loadTotal) {
					loadCounter = loadTotal;
					setState2(7);
					currentCellIndex = Integer.MIN_VALUE;
					menuState = 7;
					listOffset = 0;
					effectsEnabled = false;
				}
				drawLoadingProgress();
				return;
			case 7:
				Tile tile_13;
				if (isReleased(4112)) {
					if (dialogClosing)
						return;
					clearInputState(0);
					selectMenuItem(menuItems[dialogChoices[stackDepth]]);
				} else if (isPressed(33283)) {
					if (dialogClosing)
						return;
					// On dialog kind 2 the cursor does not move unless coinCount is above 1.
					if (dialogKinds[stackDepth] == 2
							&& coinCount <= 1)
						return;
					moveMenuCursor(isPressed(513) ? -1
							: 1);
					clearInputState(0);
				} else if (isPressed(8912992)) {
					// Two entries per dialog kind: the first for confirm, the second for back. 297
					// selects the item under the cursor. Any other positive value is selected
					// directly.
					short i_14 = keyTable[(dialogKinds[stackDepth] << 1)
							+ (isPressed(8912960) ? 1
									: 0)];
					clearInputState(0);
					if (i_14 == 297)
						selectMenuItem(menuItems[dialogChoices[stackDepth]]);
					else if (i_14 > 0)
						selectMenuItem(i_14);
				}
				tile_13 = sprites[2];
				// Loops animation 0 of sprites[2].
				animFrame = ++animFrame % tile_13.getFrameCount(0);
				clearInputState(0);
				return;
			case 8:
				if (isTriggered(8917104)) {
					if (isTriggered(4144)) {
						exitLevel();
						resetGame();
						resetHud();
						resetTimer(0);
						resetCamera(0);
					} else {
						setState2(7);
						clearInputState(0);
					}
				}
				return;
			case 9:
				if (isPressed(4144)) {
					setState2(22);
				} else if (isPressed(8912960)) {
					setState2(7);
					clearInputState(0);
				}
				return;
			case 10:
				if (isPressed(32)) {
					clearInputState(0);
					audio.stopCurrent();
					// frameTable holds 9 values per level, and index 3 is the gate. For level 2
					// this reads entry 21.
					openGate(frameTable[currentLevel
							* 9 + 3], false);
				}
				updateMessage();
				return;
			case 4:
			case 17:
				if (isReleased(4144)) {
					currentWorld = savedCursor;
					clearInputState(0);
					switch (screenState) {
					case 4:
						setState2(1);
						break;
					case 17:
						loadProfile();
						setState2(16);
						break;
					default:
						break;
					}
					return;
				}
				if (isPressed(33283)) {
					if (isPressed(513))
						changeWorld(-1);
					else
						changeWorld(1);
					clearInputState(0);
					return;
				}
				// On state 4 the back key does nothing. On state 17 it returns to 16 without
				// reloading the profile.
				if (!isPressed(8912960))
					return;
				clearInputState(0);
				switch (screenState) {
				case 17:
					setState2(16);
				default:
					break;
				}
				return;
			case 12:
				player.setPosition(mainX, mainY, mainZ);
				startTransition(false, 13);
				return;
			case 13:
				updatePlay();
				updateEffects();
				return;
			case 14:
				updateCamera();
				updateActors();
				updateHud();
				updateEffects();
				return;
			case 16:
				// States 16 and 19 break out of the switch to the shared back-key and overlay
				// handling below.
				break;
			case 19:
				if (adStore.isVisible()) {
					adStore.refresh();
					break;
				}
				setState2(7);
				break;
			case 25:
				return;
			case 20:
				if (isPressed(8912960)) {
					clearInputState(0);
					setState2(7);
				}
				updateInfoScreen();
				return;
			case 22:
				// The timer is clamped at 0, so it never goes negative while the message is shown.
				if ((timer = Math.max(timer
						- frameDelta, 0)) == 0 || isPressed(4144)) {
					camera.clearFrames();
					camera.unloadAll();
					camera.resetGlobals();
					SDKMIDlet.a();
					clearInputState(0);
				}
				updateMessage();
				return;
			case 24:
				if (isPressed(8912960)) {
					clearInputState(0);
					setState2(7);
				} else {
					updateInfoScreen();
				}
				return;
			case 18:
				if (isPressed(8912992)) {
					if (isPressed(32)) {
						resetGame();
						clearSaveData();
						attackCounter = 0;
					}
					clearInputState(0);
					setState2(16);
				}
				return;
			default:
				return;
			}
			if (isPressed(8912960)) {
				selectTrack(0, true);
				clearInputState(0);
				attackCounter = 0;
				setState2(7);
			}
			updateOverlay();
			clearInputState(0);
			return;
		} catch (Exception exception) {
			System.out.println(new StringBuilder("updategameee:")
					.append(exception).toString());
			exception.printStackTrace();
		}
	}

	private static boolean active = false;

	private static int frameDelta;

	private static GameController instance;

	private static int lastTick2;

	private static int soundEnableFlag;

	private static int cursorX;

	private static int cursorY2;

	static long clock = 0L;

	private static int frameCount;

	private static int nextState;

	private static int screenState;

	private static int menuState;

	private static int timer;

	private static boolean levelComplete = false;

	private static Surface surface;

	private static Painter canvas;

	/**
	 * Columns needed to cover the canvas in 40-pixel cells, rounded up, plus one extra. With
	 * canvasWidth 240 that gives 7 columns, so cellWidth is 280.
	 */
	private static int columnCount = (Config.canvasWidth + 40 - 1) / 40 + 1;

	private static int rowCount = (Config.canvasHeight + 40 - 1) / 40 + 1;

	private static int cellWidth = unnamed.GameController.columnCount * 40;

	private static int cellHeight = unnamed.GameController.rowCount * 40;

	static int viewMode;

	private static int pivotX, pivotY;

	private static int scrollX, scrollY;

	private static int scrollStep = 0;

	private static int originX, originY;

	private static Sprite[] layers = null;

	private static int layerCount = 0;

	static Sprite player, cursorSprite, bankParty;

	private static int mainX, mainY, mainZ;

	static int cameraZ;

	private static boolean effectsEnabled;

	private static int busyTicks;

	private static int pendingState;

	private static int transitionMode;

	private static int loadCounter = 0, loadTotal = 0;

	public static int clickCount = 0;

	/**
	 * Indexed by (dialog kind << 1) + back-key flag. Its 8 entries cover dialog kinds 0 to 3.
	 */
	private static short[] keyTable = {297, 280, 297, 287, 297, 287, 581, 287};

	private static int stackDepth;

	private static int listOffset;

	private static int animFrame;

	private static boolean dialogClosing;

	private static int[] dialogKinds = new int[4];

	private static int[] dialogChoices = new int[4];

	private static int[] menuItems = null;

	private static int[] dataTable = new int[91];

	private static int[] colorTable, offsetTable, indexTable;

	private static int cellWidthTemp;

	private static int currentWorld;

	private static Item fontSet;

	public static Object backBuffer;

	private static Object dataObjectB, dataObjectC;

	private static Object normalImage, dataObjectE;

	private static int savedCursor;

	private static short[] spriteData;

	static Tile sprites[];

	private static int baseCount;

	private static short[] frameTable;

	private static int[] gateBits;

	private static short[][] gateRanges;

	private static int currentLevel;

	private static int coinCount;

	private static int currentCellIndex;

	static int fadeTimer;

	public static ActionVm camera;

	private static byte flagBits;

	private static unnamed.ChannelManager audio;

	private static int attackCounter;

	static int activeFlags, fadeStep;

	public static int buildMode;

	private static final Component adStore;


	private static void clearCanvas() {
		GameController.canvas.setClip(0, 0, Config.screenWidth,
				Config.screenHeight);
		GameController.canvas.setColor(0);
		GameController.canvas.fillRect(0, 0, Config.screenWidth,
				Config.screenHeight);
	}
}
