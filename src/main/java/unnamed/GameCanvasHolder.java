/*
 * Wraps an image loaded from a resource named by a ShortString, adding a leading '/' when the name
 * lacks one. A failed load is swallowed, leaving image null and width and height unset.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final public class GameCanvasHolder extends CanvasSpec {
    public Image image;

    public GameCanvasHolder() {
    }

    public GameCanvasHolder(ShortString source) {
        String name = new String(CanvasDrawer.toJavaString(source));
        String path = name;
        if (name.charAt(0) != '/') {
            path = new StringBuffer().append('/').append(name).toString();
        }

        try {
            this.image = Image.createImage(path);
        } catch (Exception e) {
        }

        if (this.image != null) {
            super.width = (short)this.image.getWidth();
            this.height = (short)this.image.getHeight();
        }

    }

    public final Image getImage() {
        return this.image;
    }
}
