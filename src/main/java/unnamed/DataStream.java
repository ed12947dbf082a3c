/*
 * Reads and writes bytes, shorts and ints at a moving cursor in a byte array, low byte first.
 * setBuffer attaches an array and resets the cursor to 0, and every read or write advances it by
 * the bytes used. Nothing checks bounds, so running past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class DataStream {
	byte[] buffer;
	
	int position;
	
	public final void setBuffer(byte[] src) {
		buffer = src;
		position = 0;
	}
	
	public final void clear() {
		buffer = null;
		position = 0;
	}
	
	public final byte readByte() {
		return buffer[position++];
	}
	
	public final void writeByte(byte value) {
		buffer[position++] = value;
	}
	
	public final short readShort() {
		// Operands are evaluated left to right, so the first byte is the low one: 0x34 then 0x12
		// gives 0x1234, and the cast keeps the sign, so 0xFF, 0xFF gives -1.
		return (short) (buffer[position++] & 0xFF | (buffer[position++] & 0xFF) << 8);
	}
	
	public final void writeShort(short value) {
		buffer[position++] = (byte) value;
		buffer[position++] = (byte) (value >> 8);
	}

	public final int readInt() {
		return buffer[position++] & 0xFF | (buffer[position++] & 0xFF) << 8 | (buffer[position++] & 0xFF) << 16 | (buffer[position++] & 0xFF) << 24;
	}

	public final void writeInt(int value) {
		buffer[position++] = (byte) value;
		buffer[position++] = (byte) (value >> 8);
		buffer[position++] = (byte) (value >> 16);
		buffer[position++] = (byte) (value >> 24);
	}
	
	/**
	 * Allocates dest only when it is null; for length zero or less, dest comes back as given and
	 * the cursor does not move.
	 */
	public final byte[] readBytes(int length, byte[] dest) {
		if (length > 0) {
			if(dest == null)
				dest = new byte[length];
				
			System.arraycopy(buffer, position, dest, 0, length);
			position += length;
		}
		
		return dest;
	}
	
	public final void writeBytes(byte[] value, int len) {
		System.arraycopy(value, 0, buffer, position, len);
		position += len;
	}
}
