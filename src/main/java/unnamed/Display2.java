package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image that can be drawn, and drawn on when it is mutable.
 */
public final class Display2 {
    public GameCanvasHolder image;

    public final void setImage(Image source) {
        // Each call makes a new holder rather than changing the old one.
        image = new GameCanvasHolder();
        image.image = source;
        // Sizes are narrowed to short, so a side above 32767 would wrap negative.
        image.width = (short) source.getWidth();
        image.height = (short) source.getHeight();
    }

    public final Painter getPainter() {
        // A new Painter on every call.
        return new Painter(this);
    }
}
