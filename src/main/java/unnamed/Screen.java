/*
 * Gives the Metrics screen constants another name and declares nothing of its own.
 */
package unnamed;

public interface Screen extends Metrics {
}
