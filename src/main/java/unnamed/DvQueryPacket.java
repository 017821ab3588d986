/*
 * Parses a received query reply in its constructor: func comes from byte 8 and mode from byte 9.
 * For func 1 with mode 0, a list of id/length/value entries becomes ElemIdInfo objects that
 * getElements returns. Any other func and mode pair leaves the list empty.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.ElemIdInfo;

import java.util.ArrayList;

public class DvQueryPacket
        implements Packet {
    private byte[] data = null;
    private ArrayList elements = new ArrayList();
    private int length;
    private int mode;
    private int func;
    private int offset;
    private int elementCount;
    private int valueLength;

    public DvQueryPacket(byte[] data, int dataLen) {
        this.data = data;
        this.length = dataLen;
        // Logs the first 64 bytes as hex before any parsing.
        DXTdebug.debug_JpegSize("receive DV query Data: " + DXTdebug.byteToHexString(this.data, 0, 64));
        this.mode = this.data[9];
        this.func = this.data[8];
        this.offset = 12;
        // Only func 1 with mode 0 carries a list: count at byte 11, then id, length and value
        // entries from byte 12.
        if ((this.func == 1) && (this.mode == 0)) {
            int limit = Math.min(dataLen, this.data.length);
            // The count is read as a signed byte, so a count byte above 127 gives a negative count
            // and no entries.
            this.elementCount = this.data[11];
            for (int i = 0; i < this.elementCount; i++) {
                // Stops early unless the id, the length and the first value byte all lie inside
                // the limit, and also when a two-byte value would reach the limit.
                if (this.offset + 2 >= limit) {
                    break;
                }
                this.valueLength = this.data[(this.offset + 1)];
                if (this.valueLength < 0) {
                    break;
                }
                if ((this.valueLength == 2) && (this.offset + 3 >= limit)) {
                    break;
                }
                // Entries 5,1,9 and then 7,2,1,4 starting at byte 12 give (5,0,9) and (7,1,4),
                // with the offset moving from 12 to 15 to 19.
                if (this.valueLength == 2) {
                    this.elements.add(new ElemIdInfo(this.data[this.offset] & 0xFF, this.data[(this.offset + 2)], this.data[(this.offset + 3)]));
                } else {
                    this.elements.add(new ElemIdInfo(this.data[this.offset] & 0xFF, 0, this.data[(this.offset + 2)]));
                }
                this.offset += this.valueLength + 2;
            }
        }
    }

    @Override
    public byte[] getData() {
        return this.data;
    }

    @Override
    public int getLength() {
        return this.length;
    }

    public ArrayList getElements() {
        return this.elements;
    }

    public boolean isValid() {
        if (!PacketUtil.isValid(this)) {
            return false;
        }
        return true;
    }

    @Override
    public void dump(boolean verbose) {
    }
}
