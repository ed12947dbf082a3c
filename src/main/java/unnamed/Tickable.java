package unnamed;

/**
 * Hands the sound manager the bytes of a sound resource by its number.
 */
public interface Tickable {
    byte[] getSoundBytes(int soundId);
}
