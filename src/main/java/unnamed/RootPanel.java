/*
 * A Component that clips to the whole screen and paints a black rectangle the size of the screen.
 */
package unnamed;

final class RootPanel extends Component {
    RootPanel(
            int width, 
            int height
    ) {
        super(width, height);
    }

    protected final void paintContent(
            Painter renderContext) {
        renderContext.setClip(0, 0, Metrics.screenWidth, Metrics.screenHeight);
        renderContext.setColor(0x000000);
        renderContext.drawRect(0, 0, Metrics.screenWidth, Metrics.screenHeight);
    }
}
