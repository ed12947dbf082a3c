package unnamed;

/**
 * How far ahead of the player, in its walking direction, the camera looks.
 */
interface CameraConfig {
    /**
     * These constants are inlined into users at compile time, so rebuild the users after a change.
     */
    int leadX = 40;
    int leadY = 40;
}
