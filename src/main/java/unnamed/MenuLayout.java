package unnamed;

/**
 * The lists of the in-game menus.
 */
interface MenuLayout {
    // Rows end above this line; the hint below them is drawn 5 pixels under it.
    int listBottom = Metrics2.SCREEN_HEIGHT - 40;
    /**
     * The row limit follows BarLayout.barWidth, so changing that changes this.
     */
    int maxVisibleRows = BarLayout.barWidth;
}
