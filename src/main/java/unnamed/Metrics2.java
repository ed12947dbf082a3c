package unnamed;

interface Metrics2 {
    /**
     * Height derived as 60 less than the shared screen base value.
     */
    int SCREEN_HEIGHT = Metrics.screenBase - 60;

    // Lists end above this line.
    int footerY = SCREEN_HEIGHT;
    int extraOffset = SCREEN_HEIGHT;
}
