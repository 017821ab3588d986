/*
 * Callback that DxtReceiver calls with each valid data block packet, command 66.
 */
package unnamed;

public interface DataPacketListener {
    public void handle(DataBlockPacket packet);
}
