/*
 * Holds MIN_HALF, half the shorter screen side: 240 by 320 gives 120.
 */
package unnamed;

interface Bounds {
    final int MIN_HALF = (Metrics.SCREEN_WIDTH > Metrics.SCREEN_HEIGHT ? Metrics.SCREEN_HEIGHT : Metrics.SCREEN_WIDTH) >> 1;
}
