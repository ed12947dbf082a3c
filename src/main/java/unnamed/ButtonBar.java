package unnamed;

/**
 * The row of on-screen buttons: its top, where the touch code tests for them too.
 */
interface ButtonBar {
    /**
     * Shares PanelLayout.panelOffsetX, so changing that moves the bar too.
     */
    int y = PanelLayout.panelOffsetX;
}
