/*
 * Layout sizes derived from the Metrics screen dimensions; MARGIN is 20 plus a quarter of the
 * height.
 */
package unnamed;

public interface LayoutConstants extends Metrics {
    int MARGIN = 20 + (SCREEN_HEIGHT >> 2);
    int INNER_SIZE = (SCREEN_HEIGHT - MARGIN) >> 1;
    int HALF_SIZE = SCREEN_WIDTH >> 1;
    int COUNTER_STYLE = HALF_SIZE;
}
