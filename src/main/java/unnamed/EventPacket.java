package unnamed;

/**
 * A received packet handed to a PacketCallback.
 */
public interface EventPacket extends Packet {
}
