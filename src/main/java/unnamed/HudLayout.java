/*
 * A HUD offset, screen width less 100, e.g. 140 for width 240.
 */
package unnamed;

public interface HudLayout {
    int hudOffsetX    = Metrics.screenWidth - 40 - 60;
}
