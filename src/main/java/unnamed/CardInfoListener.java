package unnamed;

/**
 * Callback that receives a parsed card info packet (command 1).
 */
public interface CardInfoListener {
    public void handle(CardInfoPacket packet);
}
