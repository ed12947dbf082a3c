/*
 * Connects game code to the MIDP platform. The single instance holds the screen dimensions, a
 * clear rectangle and the Graphics that the drawing methods delegate to. Static helpers turn key
 * codes into game key actions and track held keys in a KeyMap, and they pack events into the
 * midlet's queue. renderFrame draws through the host screen and flushes the canvas. MMAPI players
 * are managed through PlaybackChannel nodes, with every audio step synchronized on the root
 * channel from getChannel. context, canvas, midlet and keyState must be assigned, and init must
 * run, before the frame, key and audio methods are used.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Singleton applying low-level methods */
public final class CanvasDrawer {

	// Instance keeping session variables
	public static CanvasDrawer instance;

	// Number of frames for which the screen is cleared before rendering
	private int offset;

	// Screen width, height and an extra value
	private int[] dimensions;
	/**
	 * Clear rectangle as x, y, width, height; the origin is always 0,0 and the size is the screen
	 * size cast to short.
	 */
	private short[] bounds;

	// Current graphics context
	public Graphics graphics;

	/**
	 * Shared game state; most static methods dereference it, so it must be set before they run.
	 */
	public static GameState context;
	/**
	 * renderFrame holds this monitor while it draws into the instance.
	 */
	public static Object lock = new Object();

	// Canvas object
	public static GameView canvas;
	public static GameMidlet midlet;
	public static KeyMap keyState;

	// Flag to force canvas repaint
	public static boolean flushPending = true;

	public static long stateSeed = 83;

	// Frame length in ms that the game thread sleeps towards
	public static int frameInterval = 50;

	/**
	 * Evaluates to 16: the number of slots that prefetchPlayer and removeClip scan in the shared
	 * clip table.
	 */
	public static short maxPlayers = (short) Math.max(Math.max(Math.max(16, 0), 0), 1);

	/** Maps a key code to a game key */
	public static int toKeyAction(int b) {
		// Digit keys map to actions 17..26; for example '5' (53) gives 53 - 48 + 17 = 22.
		if (b >= '0' && b <= '9') {
			return b - '0' + 17;
		}
		switch (b) {
		case 0:
			return 0;
		case Canvas.KEY_POUND:
			return 15;
		case Canvas.KEY_STAR:
			return 16;
		}
		// Backspace (8) maps to action 10.
		int ka = 0;
		switch (b) {
		// Backspace
		case 8:
			ka = 10;
			break;
		}

		if (ka != 0)
			return ka;
		// Other codes go through the canvas's game-action mapping; getGameAction throws for
		// invalid codes, and the catch leaves 0.
		try {
			switch (canvas.getGameAction(b)) {
			case Canvas.UP:
				ka = 1;
				break;
			case Canvas.LEFT:
				ka = 3;
				break;
			case Canvas.RIGHT:
				ka = 4;
				break;
			case Canvas.DOWN:
				ka = 2;
				break;
			case Canvas.FIRE:
				ka = 7;
				break;
			}
		} catch (Exception e) {
		}

		// 0 means no action.
		return ka;
	}

	/** Maps a game key back to a key code */
	public static int toKeyCode(int a_keyAction) {
		// Inverse of the digit mapping: action 22 gives 22 - 17 + 48 = 53, which is '5'.
		if (a_keyAction >= 17 && a_keyAction <= 26) {
			return a_keyAction - 17 + '0';
		}
		int a_key = 0;
		switch (a_keyAction) {
		case 10:
			a_key = 8;
			break;
		case 15:
			a_key = Canvas.KEY_POUND;
			break;
		case 16:
			a_key = Canvas.KEY_STAR;
			break;
		}
		// Directions, fire and other actions have no key code here and give 0.
		return a_key;
	}

	/** Vibrates for the given duration if vibration is enabled */
	public static final void vibrate(int a_v, Settings a_scheme) {
		vibrateIfEnabled(a_v, a_scheme.dataRef);
	}

	/**
	 * A duration of 0 makes Display.vibrate stop any vibration in progress.
	 */
	public static final void stopVibration(Settings a_scheme) {
		vibrateIfEnabled(0, a_scheme.dataRef);
	}

	/**
	 * Does nothing when vibration is disabled; otherwise vibrates through the Display of the
	 * context's midlet.
	 */
	private static void vibrateIfEnabled(int a_ms, VibrationSettings a_scheme) {
		if (a_scheme.enabled) {
			Display display = Display.getDisplay(context.midlet);
			display.vibrate(a_ms);
			long ts = System.currentTimeMillis();
		}
	}

	public static final int getFirst(int[] a_dims) {
		return a_dims[0];
	}

	public static final int getSecond(int[] a_dims) {
		return a_dims[1];
	}

	/** Factory method creating a new instance */
	public static CanvasDrawer fromSpec(CanvasSpec a_state) {
		return new CanvasDrawer(a_state);
	}

	/** Returns the width of the specified view */
	public static final int widthOf(GameView a_resource) {
		return a_resource.getWidth();
	}

	/** Returns the height of the specified view */
	public static final int heightOf(GameView a_resource) {
		return a_resource.getHeight();
	}

	/** Gets the current scene as a screen holder */
	public static ScreenHolder getHost() {
		return (ScreenHolder) context.scene;
	}

	public static short[] copyBounds(short[] a_a) {
		return new short[] { a_a[0], a_a[1], a_a[2], a_a[3] };
	}

	/** Converts an integer to 16.16 fixed point */
	public static int toFixed(int a_b) {
		return a_b << 16;
	}

	private CanvasDrawer(int[] a_dims) {
		initFields(a_dims, this);
	}

	/**
	 * The dimensions are width, height and 24, and drawing goes to the offscreen image's Graphics,
	 * so the spec must be a GameCanvasHolder or the cast throws.
	 */
	private CanvasDrawer(CanvasSpec a_canvas) {
		initFields(newInts3(a_canvas.width, a_canvas.height,
				24), this);
		graphics = ((GameCanvasHolder) a_canvas).image.getGraphics();
	}

	/**
	 * Copies the caller's array so later changes to it do not resize this instance; sizes above
	 * 32767 wrap when cast to short for the bounds.
	 */
	private static void initFields(int[] a_dims, CanvasDrawer a_obj) {
		a_obj.dimensions = copyInts(a_dims);
		short width = (short)a_dims[0];
		short height = (short)a_dims[1];
		a_obj.bounds = new short[] { 0, 0, width, height };
	}

	/**
	 * Key codes 11 and 12 change the volume by 51 on press only, and setVolume clamps the result:
	 * 230 + 51 = 281 is stored as 255.
	 */
	public static final void applyKey(int a_key, boolean released,
			KeyMap a_input) {
		// Map hardware keys
		switch (a_key) {
		case 0:
			return;
		case 11:
			if (!released)
				setVolume((short) (context.loader.volume + 51),
						context.loader);
			return;
		case 12:
			if (!released)
				setVolume((short) (context.loader.volume - 51),
						context.loader);
			return;
		}

		// A non-zero keyMap entry redirects the key to another action; keyMap must be long enough
		// to index with any key passed in.
		int mapped = a_key;
		if (a_input.keyMap[a_key] != 0) {
			mapped = a_input.keyMap[a_key];
		}
		// keyMap of the mapped action gives the held slot, and keyHeld of that slot records the
		// raw key that currently holds it.
		short slot = a_input.keyMap[mapped];
		short key_info = a_input.keyHeld[slot];
		// Press/Release key
		if (released) {
			// Only if last pressed
			if (key_info == a_key) {
				// A release only counts when this key holds the slot; it clears the slot and
				// lastKey and then tells the screen.
				a_input.keyHeld[slot] = 0;
				if (a_input.lastKey == a_key) {
					a_input.lastKey = 0;
				}
				((ScreenHolder) a_input).canvas.handleKey(mapped, false);
			} // Clear last mapped key
			else if (a_input.pending) {
				// In pending mode a release from another key frees whichever key holds the slot
				// instead.
				applyKey(key_info, true, a_input);
			} // Ignore
		} else if (key_info != 0) {
			// Pressing a key that maps to the same action as the held key is ignored, except in
			// slot 0.
			if (slot != 0) {
				int heldMapped = key_info;
				if (a_input.keyMap[key_info] != 0) {
					heldMapped = a_input.keyMap[key_info];
				}
				// Same key already held
				if (heldMapped == mapped) {
					return;
				}
			}
			// The key held in the slot is released first; the new press is applied right away only
			// when not in pending mode.
			applyKey(key_info, true, a_input);
			if (!a_input.pending) {
				applyKey(a_key, false, a_input);
			}
		} else {

			// Fresh press: record the holder, remember it as the last key and reset the countdown
			// to its maximum before notifying the screen.
			a_input.keyHeld[slot] = (short) a_key;
			a_input.lastKey = a_key;
			a_input.countdown = Integer.MAX_VALUE;
			((ScreenHolder) a_input).canvas.handleKey(mapped, true);
		}
	}

	/**
	 * Turns platform key codes into actions: -6 and -7 become 13 and 14, -10 becomes 0, and other
	 * codes fall through to toKeyAction.
	 */
	private static int mapKeyCode(int a_key) {
		// Platform specific key codes
		if (a_key == -9996)
			return 1;
		if (a_key == -9997)
			return 2;
		if (a_key == -9998)
			return 3;
		if (a_key == -9999)
			return 4;
		if (a_key == 99999)
			return 9;
		if (a_key == 99999)
			return 10;
		if (a_key == Canvas.KEY_STAR)
			return 16;
		if (a_key == Canvas.KEY_POUND)
			return 15;
		if (a_key == 9999)
			return 7;
		if (a_key == -6)
			return 13;
		if (a_key == -7)
			return 14;
		if (a_key == -10)
			return 0;
		if (a_key == 99999)
			return 0;
		if (a_key == 99999)
			return 0;
		if (a_key == 99999)
			return 0;
		if (a_key == 99999)
			return 0;
		if (a_key == 99999)
			return 0;

		return toKeyAction(a_key);
	}

	/**
	 * Builds a player from the clip's bytes and MIME type and realizes it. On any failure it
	 * closes the partial player and clears the field, so the return value shows whether a usable
	 * player exists.
	 */
	private static boolean createPlayer(AudioClip a_clip) {
		try {
			synchronized (getChannel()) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						a_clip.data.bytes);
				a_clip.player = Manager.createPlayer(bais, a_clip.type);
				a_clip.player.realize();
			}
		} catch (Throwable t) {
			if (a_clip.player != null) {
				a_clip.player.close();
			}
			a_clip.player = null;
		}
		return a_clip.player != null;
	}

	/**
	 * Clamps to 0..255, stores the value as both volume and level, then applies it to the channel
	 * reached through the first child's parent.
	 */
	private static void setVolume(short a_level, PlaybackChannel a_node) {
		if (a_level > 255)
			a_level = 255;
		if (a_level < 0)
			a_level = 0;

		a_node.volume = a_level;
		a_node.level = a_node.volume;
		for (int i = 0; i <= 0; i++) {
			PlaybackChannel t = a_node.children[0].parent;
			updateVolume(t);
		}
	}

	public static void postEvent(short a_type, short a_, short b_,
			GameMidlet a_vm) {
		// While the midlet is suspended or paused, only type 6 (resume) gets through.
		if ((a_vm.suspended || a_vm.paused)
				&& a_type != 6) {
			return;
		}

		switch (a_type) {
		case 5:
			// Suspend: saves the root channel's pause flag, pauses audio, stops vibration and
			// empties the queue.
			a_vm.suspended = true;

			a_vm.soundWasPaused = getChannel().looping;

			setPaused(true);
			vibrateIfEnabled(0, getSettings().dataRef);

			synchronized (a_vm.eventQueue) {
				a_vm.eventCount = 0;
			}

			break;
		case 6:
			setPaused(false);

			break;
		}

		// The limits differ by type (5 for types 1 and 9, 8 for 5 and 6, 6 for the rest), so
		// suspend and resume can still be queued after other types are refused; eventQueue needs
		// at least 8 entries.
		boolean success = true;
		synchronized (a_vm.eventQueue) {
			switch (a_type) {
			case 1:
			case 9:
				success = !(a_vm.eventCount >= 5);
				break;
			case 5:
			case 6:
				success = !(a_vm.eventCount >= 8);
				break;
			default:
				success = !(a_vm.eventCount >= 6);
				break;
			}

			if (success) {
				// Packs type into bits 48-63, a into 32-47 and b into 16-31; the masks stop the
				// sign of negative shorts from spreading. Type 12 with 240 and 320 gives
				// 0x000C00F001400000.
				long event = ((((long) a_type) << 48) & 0xffff000000000000L)
						| ((((long) a_) << 32) & 0x0000ffff00000000L)
						| ((((long) b_) << 16) & 0x00000000ffff0000L);

				a_vm.eventQueue[a_vm.eventCount++] = event;
			}
		}
	}

	/**
	 * Nothing is drawn unless both width and height are positive.
	 */
	public final void drawPixels(int[] a_pixels, int a_offset,
			int a_x, int a_y, int a_width, int a_height, int a_pitch,
			boolean a_alpha) {
		// Drawn as an image: MicroEmulator's drawRGB neither clips nor blends as a phone's does.
		if (a_width > 0 && a_height > 0) {
			int[] rgb = new int[a_width * a_height];
			for (int row = 0; row < a_height; row++) {
				// Copies pitch-strided rows into a packed buffer: with width 3 and pitch 8, row 2
				// starts at a_offset + 16 and lands at index 6.
				System.arraycopy(a_pixels, a_offset + row * a_pitch, rgb, row * a_width, a_width);
			}
			graphics.drawImage(Image.createRGBImage(rgb, a_width, a_height, a_alpha), a_x, a_y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawRoundRect(int a_x, int a_y, int a_width,
			int a_height, int a_arcWidth, int a_arcHeight) {
		graphics.drawRoundRect(a_x, a_y, a_width, a_height, a_arcWidth, a_arcHeight);
	}

	public final void drawLine(int a_x1, int a_y1, int a_x2, int a_y2) {
		graphics.drawLine(a_x1, a_y1, a_x2, a_y2);
	}

	public final void fillRectangle(int a_x, int a_y, int a_width,
			int a_height) {
		graphics.fillRect(a_x, a_y, a_width, a_height);
	}

	public final void drawRectangle(int a_x, int a_y, int a_width,
			int a_height) {
		// Graphics.drawRect covers width + 1 pixels, so 1 is subtracted to make the outline
		// exactly a_width by a_height; fills need no change.
		graphics.drawRect(a_x, a_y, a_width - 1, a_height - 1);
	}

	public final void drawArc(int a_x, int a_y, int a_width,
			int a_height, int a_startAngle, int a_arcAngle) {
		graphics.drawArc(a_x, a_y, a_width - 1, a_height - 1, a_startAngle,
				a_arcAngle);
	}

	public final void fillArc(int a_x, int a_y, int a_width,
			int a_height, int a_startAngle, int a_arcAngle) {
		graphics.fillArc(a_x, a_y, a_width, a_height, a_startAngle, a_arcAngle);
	}

	public final void fillTriangle(int a_x1, int a_y1, int a_x2,
			int a_y2, int a_x3, int a_y3) {
		graphics.fillTriangle(a_x1, a_y1, a_x2, a_y2, a_x3, a_y3);
	}

	// The transform is passed in the upper 16 bits
	public final void drawRegion(Image a_image, int a_srcX, int a_srcY,
			int a_width, int a_height, int a_transform, int a_x, int a_y,
			int a_anchor) {
		// For example 0x00050000 becomes transform 5.
		graphics.drawRegion(a_image, a_srcX, a_srcY, a_width, a_height,
				a_transform >>> 16, a_x, a_y, a_anchor);
	}

	public final int getClipHeight() {
		return graphics.getClipHeight();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	public final int getClipX() {
		return graphics.getClipX();
	}

	public final int getClipY() {
		return graphics.getClipY();
	}

	public final void setClip(int a_x, int a_y, int a_width,
			int a_height) {
		graphics.setClip(a_x, a_y, a_width, a_height);
	}

	public final int getColor() {
		return graphics.getColor();
	}

	public final void setColor(int a_code) {
		// Drops the top byte, so 0xFF102030 is set as 0x102030.
		graphics.setColor(a_code & 0xffffff);
	}

	/**
	 * Returns the field itself, so a caller that changes it also changes the area renderFrame
	 * clears.
	 */
	public final short[] getBounds() {
		return bounds;
	}

	/**
	 * Records the first call's time in pausedAt while it is -1, then posts a suspend event (type
	 * 5) unless the midlet is already suspended, paused, loading or destroyed.
	 */
	public static void updateTimer(GameMidlet a_vm) {
		long ts = System.currentTimeMillis();
		if (a_vm.pausedAt == -1L) {
			a_vm.pausedAt = ts;
		}
		if (a_vm.suspended || a_vm.paused || a_vm.loading || a_vm.destroyed) {
			return;
		}
		postEvent((short) 5, (short) 0, (short) 0, a_vm);
	}

	public static final void renderFrame(GameView a_canvas) {
		Graphics g = a_canvas.graphics;
		// A size change is only reported as event 12 carrying the new width and height; the
		// instance keeps its old dimensions here.
		if (!isSize(a_canvas.getWidth(), a_canvas.getHeight())) {
			GameMidlet vm = CanvasDrawer.midlet;
			postEvent((short) 12, (short) a_canvas.getWidth(),
					(short) a_canvas.getHeight(), vm);
		}
		synchronized (CanvasDrawer.lock) {
			// Points the canvas's drawer at the canvas's Graphics before the host screen draws.
			a_canvas.game.graphics = g;
			CanvasDrawer ui = instance;
			// For offset frames, fills the bounds with black and then restores the previous color.
			if (ui.offset > 0) {
				--ui.offset;
				short[] color = new short[] { 0, 0, 0 };
				Graphics graphics = ui.graphics;
				short x = instance.bounds[0];
				short y = instance.bounds[1];
				short width_2 = instance.bounds[2];
				short height_2 = instance.bounds[3];
				int color_1 = graphics.getColor();
				graphics.setColor(color[0], color[1], color[2]);
				graphics.fillRect(x, y, width_2, height_2);
				graphics.setColor(color_1 & 0xffffff);
			}
			getHost().canvas.setScreen(ui);

			// Cleared under the lock, so the screen is drawn and marked clean as one step.
			context.scene.dirty = false;

		}
		flushPending = false;

		// After a resume, the next frame is forced by marking the scene dirty and setting
		// flushPending again.
		if (midlet.resumed) {
			flushPending = true;
			context.scene.dirty = true;
			midlet.resumed = false;
		}

		a_canvas.flushGraphics();
	}

	public static int[] getSize() {
		return instance.dimensions;
	}

	/** Clears held keys and maps the given code to a key */
	public static final void setKeyMapping(int a_code, int a_key,
			KeyMap a_input) {
		// Held keys are cleared first so that no held slot still refers to the old mapping.
		clearKeys(a_input);
		a_input.keyMap[a_code] = (short) a_key;
	}

	/** Presses the key for the given key code */
	public static final void pressKey(int a_key) {
		a_key = mapKeyCode(a_key);
		// Repeated presses of the key already last pressed are ignored, which filters auto-repeat.
		if (keyState.lastKey != a_key) {
			applyKey(a_key, false, keyState);
		}
	}

	/** Releases the key for the given key code */
	public static final void releaseKey(int a_key) {
		applyKey(mapKeyCode(a_key), true, keyState);
	}

	/** Releases all held keys */
	public static final void clearKeys(KeyMap a_input) {
		short[] held = a_input.keyHeld;
		// Empties 33 held slots without telling the screen; keyHeld must have at least 33 entries.
		for (int i = 0; i < 33; i++) {
			held[i] = 0;
		}
		a_input.lastKey = 0;
	}

	/**
	 * Like the other getters below, creates its object on first use and stores it in context, so
	 * later calls share it.
	 */
	public static Settings getSettings() {
		if (context.audio == null) {
			context.audio = new Settings(0);
		}
		return context.audio;
	}

	public static Lookup getLookup() {
		return getHost().fontData;
	}

	public static Settings getBuffer() {
		if (context.timer == null) {
			context.timer = new Settings(4);
		}

		return context.timer;
	}

	public static Preferences getPreferences() {
		if (context.renderer == null) {
			context.renderer = new Preferences();
		}
		return context.renderer;
	}

	public static Counters getCounters() {
		if (context.pointer == null) {
			context.pointer = new Counters();
		}

		return context.pointer;
	}

	// Root playback channel
	public static PlaybackChannel getChannel() {
		if (context.loader == null) {
			context.loader = new PlaybackChannel(1);
		}
		return context.loader;
	}

	/**
	 * The new instance has no Graphics; renderFrame assigns one through canvas.game.
	 */
	public static boolean init(int[] a_dimensions) {
		instance = new CanvasDrawer(a_dimensions);
		return true;
	}

	/**
	 * Copies only the first three entries, so the source needs at least three.
	 */
	private static int[] copyInts(int[] a_a) {
		return new int[] { a_a[0], a_a[1], a_a[2] };
	}

	// Creates a three-element array
	public static int[] newInts3(int a_x, int a_y, int a_z) {
		return new int[] { a_x, a_y, a_z };
	}

	/**
	 * Gives 0 when there is no player; 0 matches none of the Player state constants.
	 */
	private static int getState(AudioClip a_clip) {
		int st = 0;
		synchronized (getChannel()) {
			if (a_clip.player != null) {
				st = a_clip.player.getState();
			}
		}
		return st;
	}

	/** Copies given string into destination */
	public static final void copyString(short[] a_s, int a_length,
			ShortString a_d) {
		// If the source and destination share the array, nothing is done. Otherwise it allocates
		// a_length + 1 entries, copies until a zero, and always ends with 0: length 3 from {a, b,
		// 0} gives {a, b, 0, 0}.
		if (a_d.chars == a_s)
			return;
		a_d.chars = null;
		a_d.chars = new short[a_length + 1];
		short[] dstChars = a_d.chars;
		for (int i = 0; i < a_length; i++) {
			dstChars[i] = a_s[i];
			if (a_s[i] == 0) {
				break;
			}
		}
		a_d.chars[a_d.chars.length - 1] = 0;
	}

	/** Converts a Java string to a zero-terminated short string */
	public static ShortString toShortString(String s) {
		// Each char becomes a short, and a terminating 0 is added after them.
		char[] data = s.toCharArray();
		short[] result = new short[data.length + 1];
		for (int i = 0; i < data.length; i++) {
			result[i] = (short) data[i];
		}
		result[result.length - 1] = 0;
		return new ShortString(result);
	}

	/** Converts a zero-terminated short string to a Java string */
	public static String toJavaString(ShortString a_object) {
		// Only characters before the first zero are kept; the short-to-char cast keeps all 16
		// bits.
		int sLen = stringLength(a_object.chars);
		char[] chars = new char[sLen];
		for (int i = 0, c = 0; i < sLen; i++) {
			chars[i] = (char) a_object.chars[c++];
		}
		return new String(chars);
	}

	/** Returns length of the string */
	public static int stringLength(short[] a_s) {
		int i = 0;
		// An array with no zero runs off its end and throws.
		while (a_s[i] != 0) {
			i++;
		}

		return i;
	}

	@SuppressWarnings("unused")
	public static final int binarySearch(short[] a_values, int a_target,
			int a_start, int a_end, int a_defaultIndex, Lookup a_callback) {
		// Searches the inclusive range, comparing values as unsigned, so the values must be sorted
		// ascending. For [3, 7, 9] and 8: index 1 (7), then index 2 (9), then the empty range 2..1
		// returns a_defaultIndex.
		if (a_start <= a_end) {
			int index = (a_start + a_end) >> 1;
			int c = a_values[index] & 0xffff;
			if (a_target == c) {
				return index;
			} else if (a_target < c) {
				return binarySearch(a_values, a_target, a_start, index - 1,
						a_defaultIndex, a_callback);
			} else {
				return binarySearch(a_values, a_target, index + 1, a_end,
						a_defaultIndex, a_callback);
			}
		}
		return a_defaultIndex;
	}

	public static ShortString wrapString(short[] a_s) {
		return new ShortString(a_s);
	}

	public static short[] unwrapString(ShortString a_w) {
		return a_w.chars;
	}

	public static final void setSize(int a_a, int a_b) {
		int[] dims = instance.dimensions;
		// Rebuilds the instance only when width or height change, keeps the third dimension, and
		// repoints the canvas; the new instance starts with offset 0.
		if (a_a != dims[0] || a_b != dims[1]) {
			int[] a_dims = newInts3(a_a, a_b, dims[2]);
			int[] a_oldDims = copyInts(instance.dimensions);
			a_oldDims[0] = a_a;
			a_oldDims[1] = a_b;
			init(a_dims);
			canvas.game = instance;
		}
	}

	/** Copies specified number of elements between arrays */
	public static void copyShorts(short[] a_s, short[] a_d, int a_numberOfElements) {
		System.arraycopy(a_s, 0, a_d, 0, a_numberOfElements);
	}

	/** Copies specified number of elements between arrays */
	public static void copyBytes(byte[] a_d, byte[] a_s, int a_n,
			int a_numberOfElements) {
		// The destination comes first; copying starts at source offset a_n and destination 0.
		System.arraycopy(a_s, a_n, a_d, 0, a_numberOfElements);
	}

	public static short readShort(byte[] a_bufferOrKey, int a_offset) {
		// Big-endian: bytes 0x12, 0x34 give 0x1234, and 0xFF, 0xFE give -2.
		return (short) (((a_bufferOrKey[a_offset] & 0xff) << 8) | ((a_bufferOrKey[a_offset + 1] & 0xff)));
	}

	public static boolean isSize(int a_a, int a_b) {
		int[] dims = copyInts(instance.dimensions);
		return (dims[0] == a_a && dims[1] == a_b);
	}

	/** Requests the platform to open the given address */
	public static final boolean openUrl(ShortString a_url) {
		boolean result;
		// An empty string gives false without any platform call.
		if (a_url.chars[0] == 0) {
			result = false;
		} else {
			String url = toJavaString(a_url);
			GameMidlet vm = midlet;
			boolean launched = false;
			ShortString key = toShortString("Browser-Launch-Enabled");
			StringHolder holder = new StringHolder();
			String keyName = toJavaString(key);
			ShortString target = holder.value;
			ShortString property = toShortString(readProperty(keyName));
			copyString(property.chars, stringLength(property.chars), target);
			toJavaString(holder.value);
			try {
				// The result is true only if platformRequest returns without throwing.
				vm.platformRequest(url);
				launched = true;
			} catch (Throwable e) {
			}
			result = launched;
		}
		return result;
	}

	private static void updateVolume(PlaybackChannel a_node) {
		try {
			synchronized (getChannel()) {
				if (a_node.clip != null) {
					VolumeControl vc = (VolumeControl) ((Controllable) a_node.clip.player)
							.getControl("VolumeControl");
					if (vc != null) {
						// Scales the channel volume by the root level into a 0..99 range: 255 *
						// 255 * 100 >> 16 gives 99. Failures are ignored.
						vc.setLevel((100 * a_node.volume * context.loader.level) >> 16);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private static void closeClip(final AudioClip clip) {
		// A clip with no player is left alone; otherwise it is removed from the shared table
		// before closing.
		if(clip.player == null) return;
		synchronized (getChannel()) {
			removeClip(clip, getChannel().shared);
			try {
				clip.player.close();
			} catch (Exception e) {
			}
			clip.player = null;
		}
	}

	public static void exitApp(final GameMidlet a_vm) {
		// Marked destroyed first so updateTimer stops posting, then audio is released before the
		// platform is told.
		a_vm.destroyed = true;
		releaseChannel(getChannel());
		System.gc();
		a_vm.notifyDestroyed();
	}

	public static void prefetchPlayer(PlaybackChannel head) {
		// Climbs to the kind-2 channel that owns the clip.
		while (head.kind != 2) {
			head = head.parent;
		}
		while (true) {
			AudioClip clip = head.clip;
			// Continues only when the player is new or just realized; a missing player is created
			// here.
			if ((clip.player == null || getState(clip) == Player.REALIZED)
					&& (clip.player != null || createPlayer(clip))) {
				PlaybackChannel src = getChannel();
				boolean allowEmpty = true;
				boolean done = false;
				while (!done) {
					try {
						synchronized (src) {
							if (clip.player.getState() != Player.PREFETCHED) {
								PlaybackChannel l = src.shared;
								String name = clip.type;
								boolean useEmpty = allowEmpty;
								int oldestStamp = Integer.MAX_VALUE;
								int oldestSlot = -1;
								boolean limitReached = false;
								AudioClip[] clips = l.clips;
								int oldestSameStamp = Integer.MAX_VALUE;
								int oldestSameSlot = -1;
								short sameCount = 0;
								int slot;
								// Find a free slot or the oldest one to reuse
								findSlot: {
									synchronized (getChannel()) {
										for (int y = 0; y < maxPlayers; y++) {
											if (clips[y] == null) {
												if (useEmpty && !limitReached) {
													slot = y;
													break findSlot;
												}
											} else if (clips[y].type == name) {
												sameCount++;
											}

											// Limit of players per type
											if (name.equals("audio/midi")) {
												if (sameCount == 16) {
													limitReached = true;
												}
											} else if (name.equals("audio/x-wav")) {
												if (sameCount == 0) {
													limitReached = true;
												}
											} else if (name.equals("audio/amr")
													&& sameCount == 0) {
												limitReached = true;
											}
											if (clips[y] != null
													&& clips[y].type == name
													&& l.stamps[y] < oldestSameStamp) {
												oldestSameStamp = l.stamps[y];
												oldestSameSlot = y;
											}
											if (l.stamps[y] < oldestStamp
													&& !limitReached
													&& clips[y] != null) {
												oldestStamp = l.stamps[y];
												oldestSlot = y;
											}
										}
										if (limitReached) {
											oldestSlot = oldestSameSlot;
										}
										if (oldestSlot != -1) {
											AudioClip victim = clips[oldestSlot];
											for (int i = 0; i <= 0; i++) {
												// Clip still owned by a channel is only deallocated
												if (getChannel().children[i].parent.owner.source == victim) {
													try {
														synchronized (getChannel()) {
															removeClip(victim,
																	getChannel().shared);
															victim.player
																	.deallocate();
														}
													} catch (Throwable t) {
													}
													slot = oldestSlot;
													break findSlot;
												}
											}
											closeClip(victim);
										}
										slot = oldestSlot;
									}
								}
								if (slot != -1) {
									// Prefetches into the slot and stamps it with a growing
									// counter, so a lower stamp marks an older use; continue
									// re-checks the state.
									clip.player.prefetch();
									PlaybackChannel l2 = src.shared;
									synchronized (l2) {
										l2.clips[slot] = clip;
										l2.stamps[slot] = l2.counter++;
										continue;
									}
								}
							}
							done = true;
						}
					} catch (Throwable t) {
						// After a failure, empty slots are skipped so an occupied slot is reused.
						allowEmpty = false;
					}
				}
			}
			try {
				synchronized (getChannel()) {
					if (getState(clip) == Player.PREFETCHED) {
						getChannel();
						// The root's looping flag serves as the pause flag set by setPaused; while
						// it is set, nothing starts.
						if (!getChannel().looping) {
							updateVolume(head);

							if (head.paused) {
								head.paused = false;
							}

							clip.player.start();
						}
					}
				}
				return;
			} catch (Throwable t) {
				// Retries the whole sequence up to 20 times per assignment; assignClip resets the
				// counter.
				if (head.counter < 20) {
					head.counter++;
					continue;
				}
				return;
			}
		}
	}

	private static void releaseChannel(PlaybackChannel a_node) {
		synchronized (getChannel()) {
			for (int i = 0; i <= 0; i++) {
				stopClip(a_node.children[0].parent);
			}
		}
	}

	/**
	 * Works on head's parent. An existing clip is stopped if it is playing, or paused while the
	 * scene is unlocked. The same owner with a live player is kept, and a player that is not
	 * prefetched is closed; prefetched players stay in the shared table. A null owner clears the
	 * clip, while a non-null owner needs a source.
	 */
	public static void assignClip(final AudioClip m, PlaybackChannel head) {
		PlaybackChannel main = head.parent;
		synchronized (getChannel()) {

			// Close existing player
			if (main.clip != null) {
				if (isPlaying(main)
						|| (isPaused(main) && !context.scene.locked)) {
					stopClip(main);
				}
				// Set same owner
				if (main.owner == m && main.clip.player != null) {
					return;
				}
				if (getState(main.clip) != Player.PREFETCHED
						&& main.clip.player != null) {
					closeClip(main.clip);
				}
			}

			main.owner = m;
			main.counter = 0;
			if (main.owner != null) {
				main.clip = m.source;
				if (main.clip.player == null) {
					createPlayer(main.clip);
				}
				setLooping(main.looping, main);
			} else {
				main.clip = null;
			}

		}
	}

	public static final short getVolume(PlaybackChannel n) {
		return n.volume;
	}

	/**
	 * True only when the owning channel's player is in the STARTED state.
	 */
	public static boolean isPlaying(PlaybackChannel head) {
		while (head.kind != 2) {
			head = head.parent;
		}

		final AudioClip clip = head.clip;

		boolean result = clip != null && clip.player !=null;
		if (result) {
			synchronized (getChannel()) {
				result = (clip != null ? getState(clip) == Player.STARTED
						: false);
			}
		}
		return result;
	}

	private static boolean isPaused(PlaybackChannel n) {
		boolean result;
		synchronized (getChannel()) {
			result = n.paused;
		}
		return result;
	}

	public static void stopClip(PlaybackChannel head) {
		while (head.kind != 2) {
			head = head.parent;
		}
		AudioClip clip = head.clip;
		if (clip != null && clip.player != null) {
			clip.type.equals("audio/x-wav");
			clip.type.equals("audio/midi");
			clip.type.equals("audio/amr");

			final PlaybackChannel m = head;
			try {
				synchronized (getChannel()) {
					if (isPlaying(m)) {
						m.clip.player.stop();
						m.paused = true;
					}
				}
			} catch (Throwable t) {
			}
			// Rewinds so the next start plays from the beginning, and clears the paused flag set
			// just above; errors are ignored.
			try {
				synchronized (getChannel()) {
					head.paused = false;
					clip.player.setMediaTime(0L);
				}
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * The flag is stored even without a player, so assignClip can apply it later; -1 loops forever
	 * and 1 plays once.
	 */
	public static void setLooping(boolean value, PlaybackChannel head) {
		while (head.kind != 2) {
			head = head.parent;
		}
		synchronized (getChannel()) {
			head.looping = value;
			if (head.clip != null && head.clip.player != null) {
				try {
					head.clip.player.setLoopCount(value ? -1 : 1);
				} catch (Exception e) {

				}
			}
		}
	}

	// Called on the game thread as the game resumes, before sound is unmuted.
	public static void onResume() {
	}

	/**
	 * Sets the flag that prefetchPlayer checks before starting; pausing also stops the current
	 * clip.
	 */
	public static void setPaused(boolean a_paused) {
		getChannel().looping = a_paused;
		if (a_paused) {
			releaseChannel(getChannel());
		}
	}

	public static String getProperty(String a_key) {
		new StringHolder();
		return readProperty(a_key);
	}

	// Reads an application property, "NULL" when missing
	private static String readProperty(String a_key) {
		String value = null;
		try {
			value = midlet.getAppProperty(a_key);
		} catch (Exception e) {
		}
		if (value == null) {
			value = "NULL";
		}
		return value;
	}

	/**
	 * Marks the scene destroyed before shutting the application down.
	 */
	public static void quit() {
		KeyMap scene = context.scene;
		if (!scene.destroyed) {
			scene.destroyed = true;
		}
		exitApp(midlet);
	}

	public static final PlaybackChannel firstChild(PlaybackChannel a_node) {
		return a_node.children[0];
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Clears only the first slot that holds this exact clip object.
	 */
	private static void removeClip(AudioClip clip, PlaybackChannel rslot) {
		synchronized (rslot) {
			for (short y = 0; y < maxPlayers; ++y) {
				if (rslot.clips[y] == clip) {
					rslot.clips[y] = null;
					break;
				}
			}
		}
	}
}
