package unnamed;

public interface Config extends Metrics {
    // Origin of the blocked rectangles on the map.
    int mapOriginX = 0;
    int mapOriginY = 0;

    // Values that scripts read through getStatus.
    int primaryStatus = 0;
    int secondaryStatus = 0;
}
