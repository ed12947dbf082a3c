package unnamed;

/**
 * Size of an image that a drawer can be built on.
 */
public class CanvasSpec {
    /**
     * Sizes are shorts, so anything above 32767 pixels does not fit.
     */
    public short width;
    public short height;
}
