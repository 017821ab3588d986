package unnamed;

/**
 * Single-method callback that receives a WiFiInfoPacket.
 */
public abstract interface WiFiInfoHandler
{
  public abstract void handle(WiFiInfoPacket packet);
}
