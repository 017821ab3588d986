package unnamed;

/**
 * Callback that receives sector data read from the card (command 4).
 */
public interface DataListener {
    public void handle(DataResponsePacket packet);
}
