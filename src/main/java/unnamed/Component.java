package unnamed;

/**
 * Holds no drawing state of its own; every call below goes to the core created in the constructor.
 */
public class Component {
   
    private static final byte DEFAULT_PAD = 6;
    private static final byte DEFAULT_GAP = 8;

    // Implementation that does the actual work
    private ComponentCore screen;

    /**
     * Creates a component of the given size.
     * 
     * @param width  The width of the component.
     * @param height The height of the component.
     */
    public Component(
            int width, 
            int height) {
        // The core is given this instance along with the size.
        screen = new ComponentImpl(
            this, 
            width, 
            height);
    }

    // Sets the title of the component
    public final void setTitle(
            String title) {
        screen.setTitle(title);
    }

    // Refreshes the display
    public final void refresh() {
        screen.refresh();
    }

    // Checks if the display is visible
    public final boolean isVisible() {
        return screen.isVisible();
    }

    // Sets the rendering context for drawing
    public final void setRenderContext(
            Painter renderContext) {
        screen.setRenderContext(renderContext);
    }

    // Sets the items to be displayed
    public final void setItems(
            Object[] items) {
        screen.setItems(items);
    }

    // Retrieves an item at a given index
    public final byte getItemAt(
            int index) {
        return screen.getItemAt(index);
    }

    // Sets the raw data of the component
    public final void setData(
            byte[] data) {
        screen.setData(data);
    }

    // Passes a pointer press to the display
    public final void handlePointer(
            int x,
            int y) {
        screen.handlePointer(x, y);
    }

    // Checks if the display is enabled
    public final boolean isEnabled() {
        return screen.isEnabled();
    }

    // Paints the content of the display onto the rendering context
    protected void paintContent(
            Painter renderContext) {
        // Subclasses such as RootPanel override this and then bypass the core's painting.
        screen.paintContent(renderContext);
    }

    // Adds an item to the display
    protected final void addItem(
            Item item) {
        screen.addItem(item);
    }

    // Removes an item from the display
    protected final void removeItem(
            Item item) {
        screen.removeItem(item);
    }

    // Passes a message on to Assets
    protected static void logMessage(String message) {
        // Static and independent of the core, so it works without an instance.
        Assets.logMessage(message);
    }

    // Sets the size of the display
    public final void setSize(
            int width, 
            int height) {
        // Resizes only the core; the size given to the constructor is not kept here.
        screen.setSize(width, height);
    }

    
    
}
