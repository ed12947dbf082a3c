package unnamed;

/**
 * Pointer state: whether pointer events are passed on, and the last reported position.
 */
public final class Counters {
    public boolean enabled;
    /**
     * Allocated up front, so the position can be read before any event.
     */
    public short[] position = new short[2];
}
