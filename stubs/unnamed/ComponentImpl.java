package unnamed;

/**
 * Stand-in for the "More games" catalogue, an ad service that is not rebuilt here. It is enabled,
 * opens when given a title, shows nothing but its owner's background, and closes on a back key.
 */
final class ComponentImpl implements ComponentCore {
    // The back keys: right soft key, action 9 and backspace.
    private static final int BACK_KEYS = 8912960;

    private final Component owner;
    private boolean visible;

    ComponentImpl(Component owner, int width, int height) {
        this.owner = owner;
    }

    public void setTitle(String title) {
        visible = true;
    }

    public void refresh() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setRenderContext(Painter renderContext) {
        owner.paintContent(renderContext);
    }

    public void setItems(Object[] items) {
    }

    public byte getItemAt(int keyMask) {
        if ((keyMask & BACK_KEYS) != 0) {
            visible = false;
        }
        return 0;
    }

    public void setData(byte[] data) {
    }

    public boolean isEnabled() {
        return true;
    }

    public void paintContent(Painter renderContext) {
    }

    public void addItem(Item item) {
    }

    public void removeItem(Item item) {
    }

    public void setSize(int width, int height) {
    }

    public void handlePointer(int x, int y) {
    }
}
