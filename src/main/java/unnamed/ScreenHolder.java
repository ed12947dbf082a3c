/*
 * Builds the top-level scene on top of KeyMap, which has already registered it as the context
 * scene. It maps five action codes to 0, clears the keys, fills unmapped slots and enables
 * counters and vibration. It then creates the font Lookup, the GameCanvas and the GameController,
 * storing the controller in GameHolder.app.
 */
package unnamed;

final public class ScreenHolder extends KeyMap {
	public GameCanvas canvas;
	public GameHolder context;
	public Lookup fontData;
	public long startTime;
	public boolean timerRunning;
	public long totalTime;
    
    public ScreenHolder () {
		CanvasDrawer.setKeyMapping(9, 0, this);
		CanvasDrawer.setKeyMapping(7, 0, this);
		CanvasDrawer.setKeyMapping(13, 0, this);
		CanvasDrawer.setKeyMapping(14, 0, this);
		CanvasDrawer.setKeyMapping(10, 0, this);

		CanvasDrawer.clearKeys(this);
		// Identity fill: a slot still 0 gets its own index, so slot 3 maps to 3.
		for(short index = 0; index < 33; index++) {
			if(keyMap[index] == 0) 
				keyMap[index] = index;
		}

        CanvasDrawer.getCounters().enabled = true;
        
        VibrationSettings settings = CanvasDrawer.getSettings().dataRef;
        if(!settings.enabled) {
            settings.enabled = true;
        }
    
        fontData = new Lookup();
        canvas = new GameCanvas();
        context = new GameHolder();
        GameController game = new GameController();
        GameHolder.app = game;
    }
}
