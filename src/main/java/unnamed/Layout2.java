package unnamed;

/**
 * The scrolling text of the Help and About screens: the area under the title, and the text block
 * centred in it.
 */
interface Layout2 {
    int areaTop = 70;
    /**
     * 640 - 32 - 20 - 70 leaves 518 pixels.
     */
    int areaHeight = Metrics.screenHeight - 32 - 20 - areaTop;
    int textWidth = Metrics.screenWidth - 40;
    /**
     * 518 - 20 = 498. The text width is 360 - 40 = 320.
     */
    int textHeight = areaHeight - 20;

    // Other names the screens use for the same values.
    int rowStart = areaTop;
    int rowCount = areaHeight;
    int rowSelection = textHeight;
    int textX = textWidth;
    int textY = textHeight;
    int scrollTop = areaTop;
    int scrollHeight = areaHeight;
}
