package unnamed;

/**
 * A packet as it goes over the wire: big-endian ints, type at 0 and body length at 4. A negative
 * type has a third header int at 8 and its length counts the bytes after 12; any other type's
 * length counts the bytes after 8. Names are 20-byte zero-padded slots.
 */
public class Packet {
    public byte[] data;

    public Packet(int size) {
        this.data = new byte[size];
    }

    public static int headerSize(int type) {
        return type < 0 ? 12 : 8;
    }

    public int getType() {
        return getInt(0);
    }

    public void putInt(int offset, int value) {
        this.data[offset] = (byte) (value >> 24);
        this.data[offset + 1] = (byte) (value >> 16);
        this.data[offset + 2] = (byte) (value >> 8);
        this.data[offset + 3] = (byte) value;
    }

    public void put(int offset, int value) {
        putInt(offset, value);
    }

    public void put(int offset, short value) {
        this.data[offset] = (byte) (value >> 8);
        this.data[offset + 1] = (byte) value;
    }

    public void put(int offset, byte[] bytes, int length) {
        System.arraycopy(bytes, 0, this.data, offset, length);
    }

    // Writes a name into its 20-byte slot, cut to fit.
    public void putString(int offset, String text) {
        byte[] bytes = Painter.toBytes(text);
        put(offset, bytes, Math.min(bytes.length, 20));
    }

    public int getInt(int offset) {
        return (this.data[offset] & 255) << 24 | (this.data[offset + 1] & 255) << 16 | (this.data[offset + 2] & 255) << 8 | this.data[offset + 3] & 255;
    }

    public byte getByte(int offset) {
        return this.data[offset];
    }

    public byte byteAt(int offset) {
        return this.data[offset];
    }

    public void getBytes(int offset, byte[] target, int length) {
        System.arraycopy(this.data, offset, target, 0, length);
    }

    public byte[] bytesAt(int offset, int length) {
        byte[] bytes = new byte[length];
        getBytes(offset, bytes, length);
        return bytes;
    }

    public String getString(int offset) {
        int end = offset;
        while (end < offset + 20 && this.data[end] != 0) {
            end++;
        }
        return Painter.fromBytes(this.data, offset, end - offset);
    }
}
