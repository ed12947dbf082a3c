package unnamed;

/**
 * Stand-in: the interface of the "More games" catalogue core (an ad service) that Component
 * delegates to.
 */
interface ComponentCore {
    void setTitle(String title);

    void refresh();

    boolean isVisible();

    void setRenderContext(Painter renderContext);

    void setItems(Object[] items);

    byte getItemAt(int index);

    void setData(byte[] data);

    boolean isEnabled();

    void paintContent(Painter renderContext);

    void addItem(Item item);

    void removeItem(Item item);

    void setSize(int width, int height);

    void handlePointer(int x, int y);
}
