/*
 * Forwards drawing calls to a CanvasDrawer built from a Display2 image. A few calls change their
 * arguments on the way: fillRect widens the size, drawCircle uses a fixed size and drawSprite
 * converts its scale. The clip can be read under two sets of names.
 */
package unnamed;

public final class Painter {

    /**
     * Builds the drawer from the display's image and marks the painter enabled.
     */
    public Painter(Display2 display) {
        enabled = true;
        graphics = CanvasDrawer.fromSpec(display.image);
        CanvasDrawer.copyBounds(graphics.getBounds());
    }

    /**
     * Leaves graphics null and enabled false; drawing calls fail until graphics is assigned.
     */
    public Painter() {}

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    public final void drawLine(int startX, int startY, int endX, int endY) {
        graphics.drawLine(startX, startY, endX, endY);
    }
    
    /**
     * Passes width + 1 and height + 1, so fillRect(0, 0, 10, 10) asks for 11 by 11; drawRect
     * passes the size unchanged.
     */
    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRectangle(x, y, width + 1, height + 1);
    }
    
    /**
     * size is converted with CanvasDrawer.toFixed before the call; the other values pass through
     * in order.
     */
    public final void drawSprite(Display2 displaySpec, int srcX, int srcY, int totalWidth, int totalHeight, int size, int press, int destX, int destY) {
        graphics.drawRegion(displaySpec.image.getImage(), srcX, srcY, totalWidth, totalHeight, CanvasDrawer.toFixed(size), press, destX, destY);
    }

    public final void drawPixels(int pixels[], int transform, int opaque, int x, int y, int pixelWidth) {
        graphics.drawPixels(pixels, 0, opaque, x, y, pixelWidth, transform, true);
    }
    
    public final void drawSpriteAt(Display2 displaySpec, int destX, int destY, int destCenter) {
        drawSprite(displaySpec, 0, 0, displaySpec.image.width, displaySpec.image.height, 0, destX, destY, destCenter);
    }
    
    /**
     * Fills a fixed 6 by 4 area with a full 0 to 360 sweep at (x, y); there is no size parameter.
     */
    public final void drawCircle(int x, int y) {
        graphics.fillArc(x, y, 6, 4, 0, 360);
    }
    
    /**
     * Fills, rather than outlines, the rectangle at exactly the size given.
     */
    public final void drawRect(int x, int y, int width, int height) {
        graphics.fillRectangle(x, y, width, height);
    }

    /**
     * Fills the triangle with corners (v,w), (x,y) and (z,r).
     */
    public final void fillTriangle(int v, int w, int x, int y, int z, int r) {
        graphics.fillTriangle(v, w, x, y, z, r);
    }
    
    public final int getClipWidth() { return graphics.getClipWidth(); }
    public final int getClipHeight() { return graphics.getClipHeight(); }
    
    public final int getClipX() { return graphics.getClipX(); }
    public final int getClipY() { return graphics.getClipY(); }

    // Other names the game calls the clip by.
    public final int getX() { return getClipX(); }
    public final int getY() { return getClipY(); }
    public final int getWidth() { return getClipWidth(); }
    public final int getHeight() { return getClipHeight(); }
    
    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }
    
    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    /**
     * Set true only by the Display2 constructor.
     */
    public boolean enabled;
    public CanvasDrawer graphics;
}
