/*
 * Callback that DxtReceiver calls, with no arguments, for every datagram before command dispatch.
 */
package unnamed;

public interface PacketListener {
    public void onPacket();
}
