package unnamed;

/**
 * The poll that keeps the link alive: the same header-only request with command 1, sent to the
 * connected camera and answered with a card info packet.
 */
public class BasicRequestPacket
  extends DirectRequestPacket
{
}
