package unnamed;

/**
 * Callback that receives a sector write acknowledgement (command 32).
 */
public interface StatusListener {
    public void handle(DataAckPacket packet);
}
