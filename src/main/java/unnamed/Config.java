package unnamed;

public interface Config extends Metrics {
    // A camera exclusion rectangle keeps out every view that would show part of it: the view's
    // origin stays out of the rectangle widened by the view's size up and to the left.
    int mapOriginX = viewWidth;
    int mapOriginY = viewHeight;

    // Values that scripts read through getStatus.
    int primaryStatus = 0;
    /**
     * Both statuses are compile-time constants fixed at 0.
     */
    int secondaryStatus = 0;
}
