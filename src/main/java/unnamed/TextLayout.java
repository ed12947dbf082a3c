package unnamed;

public interface TextLayout {
	int textCenterX = Metrics.screenWidth;
	
    int textOffsetX = Metrics.screenHeight - 32;
	
	/**
	 * Half of the screen width minus 10; a width of 240 gives 110.
	 */
	int textHalfInset = (textCenterX >> 1) - 10;
	
	int textOffsetBottom = Metrics.screenHeight - 2;

	int width = textCenterX;

	// Width that page text is wrapped to; its lines are drawn at x = 20.
	int maxWidth = Metrics.screenWidth - 40;
}
