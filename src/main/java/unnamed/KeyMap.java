/*
 * Base scene state. The constructor registers the new object as CanvasDrawer.context.scene before
 * building the context's Settings(4) timer, because that constructor maps keys on context.scene.
 * It also stores the creation time in times[0] and gives both key tables 33 slots.
 */
package unnamed;

public abstract class KeyMap {
	public long[] times;
	public boolean paused;
	public boolean active;
	public boolean dirty;
	public boolean destroyed;
	public int lastKey;
	public short[] keyMap;
	public int countdown;
	public boolean initialized;
	public short[] keyHeld;
	public boolean pending;
	public boolean locked;


	public KeyMap() {
		this.times = null;
		this.keyMap = new short[33];
		this.keyHeld = new short[33];
		this.active = true;
		this.dirty = true;
		this.lastKey = 0;
		this.initialized = true;
		CanvasDrawer.context.scene = this;

		GameState state;
		if ((state = CanvasDrawer.context).timer == null) {
			state.timer = new Settings(4);
		}

		this.times = new long[2];
		this.times[0] = System.currentTimeMillis();
		this.times[1] = 0L;
	}
}
