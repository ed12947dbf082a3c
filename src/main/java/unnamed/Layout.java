package unnamed;

public interface Layout {
    /**
     * Drawing offset placed 184 below the shared screen base value.
     */
    int RENDER_OFFSET = Metrics.screenBase - 184;
}
