package unnamed;

/**
 * Screen geometry, fixed at compile time for the 360x640 screen that GameMidlet sets up.
 * Config, Screen and Viewport are other names for it.
 */
public interface Metrics {
    /**
     * Compile-time constants are inlined into the code that uses them, so a change needs
     * everything rebuilt.
     */
    int screenWidth = 360;
    int screenHeight = 640;
    int SCREEN_WIDTH = screenWidth;
    int SCREEN_HEIGHT = screenHeight;
    int width = screenWidth;
    int height = screenHeight;
    int screenBase = screenHeight;

    // The view, the off-screen canvas and the world map are drawn at full screen size.
    int viewWidth = screenWidth;
    int viewHeight = screenHeight;
    int canvasWidth = viewWidth;
    int canvasHeight = viewHeight;
    int playHeight = viewHeight;
    int mapWidth = viewWidth;
    int mapHeight = viewHeight;
    int worldWidth = viewWidth;

    // One screen row of pixels, and the widths that text is wrapped to.
    int lineBufferSize = screenWidth;
    int panelWidth = screenWidth;
    int listWidth = screenWidth;

    /**
     * These two are fixed sizes and do not follow the screen size.
     */
    int gaugeAreaWidth = 100;
    int gaugeAreaHeight = 90;
}
