package unnamed;

public final class PlaybackChannel {
    public boolean looping;
    public boolean paused;
    public short kind;
    public short level;
    public PlaybackChannel shared;
    public int counter;
    public PlaybackChannel[] children;
    public short volume;
    public PlaybackChannel parent;
    public AudioClip clip;
    public AudioClip[] clips;
    public int[] stamps;
    public AudioClip owner;

    public PlaybackChannel() {
    }

    /**
     * The type picks the subtree. Type 1 gets a type-3 shared pool and one type-0 child. Type 3 gets
     * arrays sized by maxPlayers. Type 0 and any unlisted type get a type-2 parent.
     */
    public PlaybackChannel(
        int type) {
        PlaybackChannel[] childNodes;
        this.kind = (short)type;
        switch(type) {
            case 1:
                this.children = null;
                this.volume = 255;
                this.shared = new PlaybackChannel(3);
                // Runs while children is still null, and the node registers itself as loader
                // before its child exists.
                this.level = CanvasDrawer.getVolume(this);
                CanvasDrawer.context.loader = this;
                childNodes = new PlaybackChannel[1];
                // Runs exactly once, filling the single child slot.
                for (int i = 0; i <= 0; i++) {
                    childNodes[i] = new PlaybackChannel(0);
                }

                this.children = childNodes;
                break;
            case 2:
                this.volume = 255;
                break;
            case 3:
                this.clips = new AudioClip[CanvasDrawer.maxPlayers];
                this.stamps = new int[CanvasDrawer.maxPlayers];
                break;
            default:
                this.parent = new PlaybackChannel(2);
        }

    }
}
