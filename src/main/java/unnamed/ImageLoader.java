package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Makes Display2 images: blank and mutable, decoded from bytes, or read from a resource path.
 * A failed decode or read gives null.
 */
public final class ImageLoader {
    public static Display2 createImage(int width, int height) {
        // Unlike the two loaders below, this one catches nothing, so a failed create throws to the
        // caller.
        Display2 display = new Display2();
        display.setImage(Image.createImage(width, height));
        return display;
    }

    public static Display2 decodeImage(byte[] data, int length) {
        try {
            Display2 display = new Display2();
            display.setImage(Image.createImage(data, 0, length));
            return display;
        } catch (Exception e) {
            return null;
        }
    }

    public static Display2 loadImage(String name) {
        try {
            Display2 display = new Display2();
            // The name is a resource path.
            display.setImage(Image.createImage(name));
            return display;
        } catch (Exception e) {
            return null;
        }
    }
}
