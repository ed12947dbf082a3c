/*
 * Loads a whole numbered resource into memory, then hands out bytes and 16-bit and 32-bit values
 * from a cursor that only moves forward.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a numbered resource, one file per number at "/<number>". Values are big-endian.
 */
public final class ResourceReader {
    private byte[] data;
    private int position;

    public ResourceReader(int index) throws IOException {
        data = loadBytes(index);
        if (data == null) {
            throw new IOException("no resource " + index);
        }
    }

    /**
     * The whole resource, or null where there is none.
     */
    public static byte[] loadBytes(int index) {
        // A missing resource gives a null stream, and that becomes a null result rather than an
        // exception.
        InputStream stream = ResourceReader.class.getResourceAsStream("/" + index);
        if (stream == null) {
            return null;
        }
        try {
            // One byte more than available() means a full buffer always signals that more data may
            // follow; the loop then doubles it, so 100 becomes 200.
            byte[] buffer = new byte[stream.available() + 1];
            int length = 0;
            int count;
            while ((count = stream.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
                if (length == buffer.length) {
                    byte[] larger = new byte[length * 2];
                    System.arraycopy(buffer, 0, larger, 0, length);
                    buffer = larger;
                }
            }
            stream.close();
            // Trims the result to the bytes actually read.
            byte[] result = new byte[length];
            System.arraycopy(buffer, 0, result, 0, length);
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    public final int read() {
        // Masking gives 0 to 255 instead of a sign-extended byte.
        return data[position++] & 0xFF;
    }

    public final int readUShort() {
        // Java evaluates the left read first, so bytes 0x12 then 0x34 give 0x1234.
        return (read() << 8) | read();
    }

    public final short readShort() {
        // For example, 0xFFFE narrows to -2.
        return (short) readUShort();
    }

    public final int readInt32() {
        // Two big-endian halves: 0x0001 then 0x0002 give 0x00010002.
        return (readUShort() << 16) | readUShort();
    }

    public final void skip(int count) {
        position += count;
    }

    public final int getSize() {
        return data.length;
    }

    public final int available() {
        return data.length - position;
    }

    public final void close() {
        data = null;
    }

    // Other names the game calls these by.
    public static byte[] readResource(int index) { return loadBytes(index); }
    public static byte[] load(int index) { return loadBytes(index); }
    public final short nextShort() { return readShort(); }
    public final short readInt16() { return readShort(); }
    public final int getLength() { return getSize(); }
}
