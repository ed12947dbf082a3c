/*
 * Gives the Metrics constants another name and declares nothing of its own.
 */
package unnamed;

public interface Viewport extends Metrics {
}
