/*
 * Read-only view over a received data response. It has the same LBA, count, offset and length
 * fields as the data block view, but reads the transfer id at byte 18 and requires 42 bytes.
 * Getters decode on demand through ByteUtil, and dump prints them only when verbose.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class DataResponsePacket implements Packet {
	private byte[] data = null;
	private int length;

	public DataResponsePacket(byte[] data, int length) {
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

	public boolean isValid() {
		if (!PacketUtil.isValid(this)) {
			return false;
		}
		return this.length >= 42;
	}

	public int getLba() {
		return ByteUtil.readInt(this.data, 8);
	}

	public int getCount() {
		return ByteUtil.readShort(this.data, 12);
	}

	public int getDataOffset() {
		return ByteUtil.readShort(this.data, 14);
	}

	public int getDataLength() {
		return ByteUtil.readShort(this.data, 16);
	}

	public int getTransferId() {
		// The transfer id is read at byte 18 here, not at 20 as in DataBlockPacket, so the two
		// views cannot stand in for each other.
		return ByteUtil.readInt(this.data, 18);
	}

	@Override
	public void dump(boolean verbose) {
		if (verbose) {
			DXTdebug.debug_trace("DXT: DataPacket:");
			DXTdebug.debug_trace("DXT: *********************");
			DXTdebug.debug_trace("DXT:\tLength:" + this.length);
			DXTdebug.debug_trace("DXT:\tLBA:" + getLba());
			DXTdebug.debug_trace("DXT:\tCount:" + getCount());
			DXTdebug.debug_trace("DXT:\tDataOffset:" + getDataOffset());
			DXTdebug.debug_trace("DXT:\tDataLength:" + getDataLength());
			DXTdebug.debug_trace("DXT:\tTransferID:" + getTransferId());
			DXTdebug.debug_trace("DXT: *********************");
		}
	}
}
