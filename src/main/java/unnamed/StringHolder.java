/*
 * Holds one ShortString value, a new one created with each holder.
 */
package unnamed;

public final class StringHolder {
    public ShortString value = new ShortString();
}
