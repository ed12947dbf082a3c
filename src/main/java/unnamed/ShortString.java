/*
 * Holds text as a short array, filled through CanvasDrawer.copyString; the empty constructor
 * copies a single 0.
 */
package unnamed;

final public class ShortString {
    public short[] chars;

    public ShortString() {
        CanvasDrawer.copyString(new short[]{0}, 0, this);
    }

    public ShortString(short[] chars) {
        CanvasDrawer.copyString(chars, CanvasDrawer.stringLength(chars), this);
    }

    public final boolean equals(Object other) {
        if (other instanceof ShortString) {
            ShortString that = (ShortString)other;
            // Compares only the lengths CanvasDrawer.stringLength reports and then that many
            // shorts, so arrays that differ only past that length compare equal.
            int length = CanvasDrawer.stringLength(this.chars);
            if (CanvasDrawer.stringLength(that.chars) == length) {
                short[] otherChars = that.chars;

                for(int i = 0; i < length; ++i) {
                    if (this.chars[i] != otherChars[i]) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }
}
