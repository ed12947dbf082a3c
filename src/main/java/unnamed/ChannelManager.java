package unnamed;

import java.util.Vector;

// Manages playback of clips on a single channel
public final class ChannelManager {
    
    private boolean enabled;

    private int mode;
    private int lastIndex;

    private Vector entries;

    private PlaybackChannel currentNode;
    private Tickable listener;

    // Shared instance, created on first use and kept in the lookup
    public static ChannelManager getInstance() {
        Lookup lookup = CanvasDrawer.getLookup();

        if (lookup.channelQueue == null) {
            lookup.channelQueue = new ChannelManager();
        }

        return lookup.channelQueue;
    }

    // Set listener for events
    public final void setListener(Tickable listener) {
        this.listener = listener;
    }

    // Set looping for playback
    public final void setLooping(
        int times) {
            boolean loop;

        // 0 and 1 both mean play once; any other count, negatives included, turns looping on.
        if (times == 0 || times == 1) {
            loop = false;
        } else {
            loop = true;
        }

        CanvasDrawer.setLooping(loop, currentNode);
    }

    // Set playback mode
    public final void setMode(
        int mode) {
        this.mode = mode;
    }

    // Play clip by index
    public final void playIndex(int index) {
        if (!enabled) return;

        // In mode 1 a clip that is still playing is left alone; other modes stop it and restart.
        if (mode != 1 || !CanvasDrawer.isPlaying(currentNode)) {
            stopCurrent();
            int entryIndex = indexOfEntry(index);

            // Clips are built on first request from the listener and cached, so the listener must
            // be set before a new index is played.
            if (entryIndex == -1) {
                AudioClip newEntry = new AudioClip(listener.getSoundBytes(index), index);
                entries.addElement(newEntry);
            }

            // The node is reassigned only when the index changes; replaying the same index
            // restarts the clip already assigned.
            if (index != lastIndex) {
                entryIndex = indexOfEntry(index);
                CanvasDrawer.assignClip(
                    ((AudioClip) entries.elementAt(entryIndex)).handle, 
                    currentNode);
                lastIndex = index;
            }

            CanvasDrawer.prefetchPlayer(currentNode);
        }
    }

    // Stop current playback
    public final void stopCurrent() {
        // -1 means no clip has been assigned to the node yet.
        if (lastIndex == -1) return;

        int entryIndex = lastIndex;
        if (lastIndex == entryIndex) {
            CanvasDrawer.stopClip(currentNode);
        }
    }

    // Stops the vibration for 0, otherwise vibrates for value ms
    public static void vibrate(int value) {
        if (value == 0) {
            CanvasDrawer.stopVibration(CanvasDrawer.getSettings());
        } else {
            CanvasDrawer.vibrate(value, CanvasDrawer.getSettings());
        }
    }

    public ChannelManager() {
        currentNode = CanvasDrawer.firstChild(CanvasDrawer.getChannel());
        enabled = true;
        mode = 0;
        entries = new Vector();
        // Starting at -1 makes the first playIndex always assign a clip.
        lastIndex = -1;
    }

    // Find the position of an entry by its clip index
    private int indexOfEntry(
        int index) {
        // Linear search over the cached clips, by clip index rather than position.
        for (int i = 0; i < entries.size(); i++) {
            if (((AudioClip) entries.elementAt(i)).index == index) {
                return i;
            }
        }
        return -1;
    }
}
