package unnamed;

/**
 * The last point where the screen was touched.
 */
final class TouchPoint {
    /**
     * These are static, so there is a single point shared by the whole program.
     */
    static int x;
    static int y;
}
