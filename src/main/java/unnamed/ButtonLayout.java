/*
 * Button position constants, each derived from the screen size in Metrics.
 */
package unnamed;

public interface ButtonLayout {
    int buttonBaseX = Metrics.screenWidth;

    int buttonOffsetX = Metrics.screenHeight - 100;
    int buttonCenterX = Metrics.screenWidth / 2;
}
