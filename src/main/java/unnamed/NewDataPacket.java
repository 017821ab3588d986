/*
 * Read-only view of a received notice that carries an IPv4 address at bytes 8-11 and a 64-bit
 * serial number at bytes 12-19, both decoded on demand.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class NewDataPacket
        implements Packet {
    private byte[] data = null;
    private int length;

    public NewDataPacket(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    @Override
    public byte[] getData() {
        return this.data;
    }

    @Override
    public int getLength() {
        return this.length;
    }

    public String getAddress() {
        return String.valueOf(this.data[8] & 0xFF) + "." + String.valueOf(this.data[9] & 0xFF)
                + "." + String.valueOf(this.data[10] & 0xFF) + "." + String.valueOf(this.data[11] & 0xFF);
    }

    public long getSerialNumber() {
        // The serial is read big-endian: each byte is masked and shifted into its own place, so
        // XOR acts as OR. The unmasked top byte loses its sign extension in the 56-bit shift, and
        // & binds tighter than ^ for the last byte.
        return ((long) this.data[12] << 56) ^ ((long) (this.data[13] & 0xFF) << 48) ^ ((long) (this.data[14] & 0xFF) << 40) ^ ((long) (this.data[15] & 0xFF) << 32) ^ ((long) (this.data[16] & 0xFF) << 24) ^ ((long) (this.data[17] & 0xFF) << 16) ^ ((long) (this.data[18] & 0xFF) << 8) ^ this.data[19] & 0xFF;
    }

    @Override
    public void dump(boolean verbose) {
        if (verbose) {
            DXTdebug.debug_trace("DXT: NewDataPacket:");
            DXTdebug.debug_trace("DXT: *********************");
            DXTdebug.debug_trace("DXT:\tLength:" + this.length);
            DXTdebug.debug_trace("DXT: *********************");
            return;
        }
        DXTdebug.debug_trace("DXT: NewDataPacket");
    }
}
