package unnamed;

public final class PlaybackChannel {
    public boolean dirty;
    public boolean visible;
    public short type;
    public short count;
    public PlaybackChannel nextNode;
    public int index;
    public PlaybackChannel[] children;
    public short flags;
    public PlaybackChannel firstChild;
    public AudioClip rootEntry;
    public AudioClip[] entries;
    public int[] indices;
    public AudioClip selectedEntry;

    public PlaybackChannel() {
    }

    /**
     * The type picks the subtree. Type 1 gets a type-3 nextNode and one type-0 child. Type 3 gets
     * arrays sized by maxPlayers. Type 0 and any unlisted type get a type-2 firstChild.
     */
    public PlaybackChannel(
        int type) {
        PlaybackChannel[] childNodes;
        this.type = (short)type;
        switch(type) {
            case 1:
                this.children = null;
                this.flags = 255;
                this.nextNode = new PlaybackChannel(3);
                // Runs while children is still null, and the node registers itself as loader
                // before its child exists.
                this.count = CanvasDrawer.getVolume(this);
                CanvasDrawer.context.loader = this;
                childNodes = new PlaybackChannel[1];
                // Runs exactly once, filling the single child slot.
                for (int i = 0; i <= 0; i++) {
                    childNodes[i] = new PlaybackChannel(0);
                }

                this.children = childNodes;
                break;
            case 2:
                this.flags = 255;
                break;
            case 3:
                this.entries = new AudioClip[CanvasDrawer.maxPlayers];
                this.indices = new int[CanvasDrawer.maxPlayers];
                break;
            default:
                this.firstChild = new PlaybackChannel(2);
        }

    }
}
