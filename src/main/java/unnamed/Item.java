package unnamed;

/**
 * A growable text buffer (other pieces call it TextBuilder). Texts from Assets are filled into it;
 * '|' in the text is a forced line break when Assets wraps it. The flags are only carried along:
 * callers copy them into new buffers built from this one.
 */
public final class Item {
    // The text is chars[0..length). Assets reads and fills these directly.
    char[] chars;
    int length;
    private int flags;

    public Item() {
        this(16, 0);
    }

    public Item(String text) {
        this(text.length(), 0);
        append(text);
    }

    public Item(int capacity, int flags) {
        // A negative capacity gives an empty array, which the first append grows.
        chars = new char[capacity > 0 ? capacity : 0];
        this.flags = flags;
    }

    public final int length() {
        return length;
    }

    public final int getFlags() {
        return flags;
    }

    // Makes room for extra more chars.
    final void ensureCapacity(int extra) {
        int needed = length + extra;
        if (needed > chars.length) {
            // This grows to at least double plus 16, so repeated appends rarely copy. For example,
            // 16 chars plus one more gives 48.
            char[] larger = new char[Math.max(needed, chars.length * 2 + 16)];
            System.arraycopy(chars, 0, larger, 0, length);
            chars = larger;
        }
    }

    // Appends a copy of the other buffer's text.
    public final void append(Item other) {
        // A null buffer appends nothing. append(String) has no such check, so null text throws
        // NullPointerException there.
        if (other == null) {
            return;
        }
        // The count is taken before growing, so appending a buffer to itself copies only its old
        // text.
        int count = other.length;
        ensureCapacity(count);
        System.arraycopy(other.chars, 0, chars, length, count);
        length += count;
    }

    public final void append(String text) {
        int count = text.length();
        ensureCapacity(count);
        text.getChars(0, count, chars, length);
        length += count;
    }

    // Appends the number in decimal.
    public final void append(int number) {
        append(String.valueOf(number));
    }

    /**
     * A new buffer holding this text followed by the other one, with this buffer's flags.
     */
    public final Item concat(Item other) {
        // Sized for both texts, so neither append below has to grow it.
        Item joined = new Item(length + (other != null ? other.length : 0), flags);
        joined.append(this);
        joined.append(other);
        return joined;
    }

    /**
     * A copy with the first "%s" replaced by the argument. Without a "%s" the copy is unchanged.
     */
    public final Item withArg(String arg) {
        String text = toString();
        // Only the first "%s" is filled. Any later ones stay as literal text.
        int at = text.indexOf("%s");
        Item filled = new Item(0, flags);
        // For example, "Hi %s!" with "Bo" gives "Hi Bo!". A null arg is inserted as the text
        // "null".
        filled.append(at < 0 ? text : text.substring(0, at) + arg + text.substring(at + 2));
        return filled;
    }

    public final String toString() {
        return new String(chars, 0, length);
    }

    // Other names the game calls these by.
    public final int getWidth() { return length(); }
    public final void appendText(String text) { append(text); }
    public final void appendText(Item other) { append(other); }
    public final void appendString(String text) { append(text); }
    public final void appendItem(Item other) { append(other); }
    public final void appendInt(int number) { append(number); }
    /**
     * The byte is widened to int, so -1 appends "-1".
     */
    public final void appendNumber(byte number) { append(number); }
}
