package unnamed;

interface DialogLayout {
    /**
     * panelLeft plus half the width cancels out exactly, so okButtonX is always 268, cancelX 208
     * and hintX 43. Only the Y values depend on the screen height.
     */
    int panelLeft = 258 - (Metrics.screenWidth / 2);
    int panelTop = 278 - (Metrics.screenHeight / 2);

    int okButtonX = panelLeft + (Metrics.screenWidth / 2) + 10;
    int okButtonY = panelTop + 140;

    int cancelX = okButtonX - 60;
    int cancelY = okButtonY - 15;

    int hintX = okButtonX - 225;
    int hintY = okButtonY - 5;

    // The message box in the middle of the screen, and the conversation's lower box, with its
    // speaker's portrait at the right.
    int boxTop = 200;
    int boxHeight = 200;
    int boxWidth = Metrics.screenWidth;
    int lowerTop = Metrics.screenHeight - 32 - 89;
    int portraitX = Metrics.screenWidth;
}
