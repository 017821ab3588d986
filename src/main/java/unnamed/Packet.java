package unnamed;

/**
 * Common shape of every request and reply: raw bytes, a length and a debug dump.
 */
public abstract interface Packet {
	public abstract byte[] getData();

	public abstract int getLength();

	public abstract void dump(boolean verbose);
}
