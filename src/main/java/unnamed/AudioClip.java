package unnamed;

import javax.microedition.media.Player;

/**
 * One sound resource and the player made from it. The type is told from the bytes and is always
 * one of the literals below, since CanvasDrawer compares types by reference.
 */
public final class AudioClip {
    public int index;
    public AudioClip handle;
    public AudioClip source;
    public Settings data;
    public Player player;
    public String type;

    public AudioClip(byte[] bytes, int index) {
        this.index = index;
        // assignClip plays m.source, so a fresh clip plays itself.
        this.handle = this;
        this.source = this;
        this.data = new Settings();
        this.data.bytes = bytes;
        // Needs at least four bytes; any header but MThd or RIFF is taken as AMR.
        if (bytes[0] == 'M' && bytes[1] == 'T' && bytes[2] == 'h' && bytes[3] == 'd') {
            this.type = "audio/midi";
        } else if (bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F') {
            this.type = "audio/x-wav";
        } else {
            this.type = "audio/amr";
        }
    }
}
