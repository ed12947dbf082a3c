/*
 * Reads raw bytes from a resource or a ResourceReader. loadResource sizes its buffer by
 * available() and makes a single read call. On an exception it prints the exception and returns
 * whatever buffer was made, which is null if none was.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceUtil {
    public static byte[] loadResource(String path) {
        byte[] buffer = null;
        try {
            InputStream stream = "".getClass().getResourceAsStream(path);
            int available = stream.available();
            buffer = new byte[available];
            stream.read(buffer, 0, available);
            stream.close();
        } catch (Exception ex) {
            System.out.println("loadAsByteArray:" + ex);
            ex.printStackTrace();
        }
        return buffer;
    }

    /**
     * Allocates only when buffer is null; a length of zero or less returns buffer as given.
     */
    public static byte[] readBytes(ResourceReader reader, int length, byte[] buffer) throws IOException {
        if (length > 0) {
            if (buffer == null) {
                buffer = new byte[length];
            }

            for (int i = 0; i < length; i++) {
                buffer[i] = (byte) reader.read();
            }
        }

        return buffer;
    }

    /**
     * Unlike readBytes, a positive count always replaces the passed buffer with a new array.
     */
    public static short[] readShorts(ResourceReader reader, int count, short[] buffer) throws IOException {
        if (count > 0) {
            buffer = new short[count];
            for (int i = 0; i < count; i++) {
                buffer[i] = reader.readShort();
            }
        }

        return buffer;
    }
}
