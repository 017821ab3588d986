/*
 * Reusable read request with command 4. Its LBA, count and transfer id are kept in fields and
 * mirrored into the 52-byte buffer by the update methods. Callers must call setMaxLba before
 * setLba, because maxLba starts at 0 and any LBA above it is ignored.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class ReadDataPacket
        implements Packet {
    /**
     * Starts at 1, is written into the buffer by the constructor, and is changed only by
     * nextTransferId.
     */
    private int transferId = 1;
    private byte[] data = null;
    private long lba = 0L;
    private long maxLba = 0L;
    private int count = 1;
    private boolean enabled;

    public ReadDataPacket(boolean enabled) {
        this.enabled = enabled;
        this.data = new byte[52];
        PacketUtil.initHeader(this);
        PacketUtil.setCommand(this, 4);
        updateLba();
        updateCount();
        updateTransferId();
    }

    @Override
    public byte[] getData() {
        return this.data;
    }

    @Override
    public int getLength() {
        return this.data.length;
    }

    public void setLba(long lba) {
        // An out-of-range LBA is logged and dropped, so the previous LBA stays in both the field
        // and the buffer.
        if (lba > this.maxLba) {
            System.out.println("Karl: lba=" + lba);
            return;
        }
        this.lba = lba;
        updateLba();
    }

    public void setMaxLba(long maxLba) {
        this.maxLba = maxLba;
    }

    public void updateLba() {
        ByteUtil.writeLong(this.lba, this.data, 8);
    }

    public void setCount(int count) {
        // Clamps the count so the range ends at maxLba: with lba 90, maxLba 100 and count 20, the
        // count becomes 11.
        this.count = (this.lba + count > this.maxLba ? (int) (this.maxLba - this.lba + 1L) : count);
        updateCount();
    }

    public void updateCount() {
        ByteUtil.writeInt(this.count, this.data, 12);
    }

    public int getCount() {
        return this.count;
    }

    public void nextTransferId() {
        // The modulo keeps the id within 16 bits: 65535 plus one wraps to 0.
        this.transferId += 1;
        this.transferId %= 65536;
        updateTransferId();
    }

    public int getTransferId() {
        return this.transferId;
    }

    private void updateTransferId() {
        ByteUtil.writeLong(this.transferId, this.data, 48);
    }

    @Override
    public synchronized void dump(boolean verbose) {
        if (verbose) {
            DXTdebug.debug_trace("DXT: ReadDataPacket:");
            DXTdebug.debug_trace("DXT: *********************");
            DXTdebug.debug_trace("DXT:\tLength:" + getLength());
            DXTdebug.debug_trace("DXT:\tLBA:" + this.lba);
            DXTdebug.debug_trace("DXT:\tCount:" + this.count);
            DXTdebug.debug_trace("DXT:\tTransferID:" + getTransferId());
            DXTdebug.debug_trace("DXT: *********************");
        }
    }
}
