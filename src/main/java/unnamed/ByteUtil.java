package unnamed;

/**
 * Little-endian field codec for packet bodies. Ints and longs take 4 bytes, shorts 2.
 */
public class ByteUtil {
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Unsigned, so 0xFFFF reads as 65535.
     */
    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Reads 4 bytes as an unsigned value, so 0xFFFFFFFF reads as 4294967295.
     */
    public static long readLong(byte[] data, int offset) {
        return readInt(data, offset) & 0xFFFFFFFFL;
    }

    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    /**
     * Writes the low 4 bytes only; higher bits are dropped.
     */
    public static void writeLong(long value, byte[] data, int offset) {
        writeInt((int) value, data, offset);
    }
}
