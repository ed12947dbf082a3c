package unnamed;

public interface Layout extends ButtonLayout {
    /**
     * Drawing offset placed 184 below the shared screen base value.
     */
    int RENDER_OFFSET = Metrics.screenBase - 184;

    // Height of the main menu's list: rows of 25 pixels.
    int baseOffset = 350;
    int visibleRows = BarLayout.barWidth;
}
