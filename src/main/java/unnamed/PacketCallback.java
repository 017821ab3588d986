package unnamed;

/**
 * Single-method callback that is invoked with an EventPacket, such as a WiFiInfoPacket.
 */
public abstract interface PacketCallback {
	public abstract void handle(EventPacket packet);
}
