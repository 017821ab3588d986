package unnamed;

import com.peldenex.wifi.api.DxtWiFiManager;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The connected card: what its CardInfoPacket said, and its file system. The card itself is read
 * as a BlockDevice of 512-byte sectors over the protocol, through the manager.
 */
public class CardInfo implements BlockDevice {
	public FileSystem fileSystem;
	public boolean mounted;
	public boolean exFat;
	/**
	 * The source the card's sectors are read from, and how many 512-byte blocks one request
	 * carries.
	 */
	public CardInfo alternateSource = this;
	public int blockCount = 14;

	private final DxtWiFiManager manager;
	private final CardInfoPacket packet;
	private boolean closed;

	public CardInfo(DxtWiFiManager manager, CardInfoPacket packet) {
		this.manager = manager;
		this.packet = packet;
	}

	/**
	 * Mounts the card read-only; fileSystem stays null when it holds no file system.
	 */
	public void mount() throws IOException {
		fileSystem = CardMounter.mount(this, true);
		mounted = fileSystem != null;
	}

	public void initialize() throws IOException {
		if (!mounted)
			mount();
	}

	public int getBlockSize() {
		return 512;
	}

	public long getDeviceSectors() {
		return packet.getSdCapacity();
	}

	public long getCapacity() {
		return getDeviceSectors() * 512;
	}

	public String getIp() {
		return packet.getIp();
	}

	public String getMacAddress() {
		return packet.getMac();
	}

	public String getFirmwareVersion() {
		return packet.getFirmwareVersion();
	}

	/**
	 * The product name, shown after the firmware version.
	 */
	public String getSubVersion() {
		return " (" + packet.getProductName() + ")";
	}

	public boolean isAPMode() {
		return "AP".equals(packet.getInterface()) || packet.getModeFlag() == 1;
	}

	@Override
	public long getSize() {
		return getCapacity();
	}

	/**
	 * Reads the sectors that cover [devOffset, devOffset + dest.remaining()).
	 */
	@Override
	public void read(long devOffset, ByteBuffer dest) throws IOException {
		long first = devOffset / 512;
		int count = (int) ((devOffset + dest.remaining() + 511) / 512 - first);
		byte[] sectors = manager.readSectors(first, count);
		dest.put(sectors, (int) (devOffset - first * 512), dest.remaining());
	}

	@Override
	public void write(long devOffset, ByteBuffer src) throws ReadOnlyException {
		throw new ReadOnlyException();
	}

	@Override
	public void flush() {
	}

	@Override
	public int getSectorSize() {
		return 512;
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
