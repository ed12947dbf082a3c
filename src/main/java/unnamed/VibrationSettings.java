/*
 * Carries a single enabled flag, which is false until it is set.
 */
package unnamed;

public final class VibrationSettings {
    public boolean enabled;
}
