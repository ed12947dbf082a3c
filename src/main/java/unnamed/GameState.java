/*
 * Shared references: GameMidlet sets midlet, and the run loop reads scene each pass.
 */
package unnamed;

public final class GameState {
    public KeyMap scene;
    public GameMidlet midlet;
    public Counters pointer;
    public Preferences renderer;
    public PlaybackChannel loader;
    public Settings timer;
    public Settings audio;

}
