package unnamed;

public abstract class KeyMap {
	public long[] frameTimes;
	public boolean paused;
	public boolean enabled;
	public boolean ready;
	public boolean finished;
	public int stateIndex;
	public short[] keyCodes;
	public int frameCount;
	public boolean initialized;
	public short[] keyAliases;


	public KeyMap() {
		this.frameTimes = null;
		this.keyCodes = new short[33];
		this.keyAliases = new short[33];
		this.enabled = true;
		this.ready = true;
		this.stateIndex = 0;
		this.initialized = true;
		// Must come before the timer is created, because Settings(4) writes key mappings onto
		// context.scene.
		CanvasDrawer.context.scene = this;

		GameState state;
		if ((state = CanvasDrawer.context).timer == null) {
			state.timer = new Settings(4);
		}

		// Slot 0 holds the construction time in milliseconds; slot 1 starts at zero.
		this.frameTimes = new long[2];
		this.frameTimes[0] = System.currentTimeMillis();
		this.frameTimes[1] = 0L;
	}
}
