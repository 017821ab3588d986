package unnamed;

/**
 * Single-method callback that receives a parsed DvStatusPacket.
 */
public abstract interface DvStatusHandler
{
  public abstract void handle(DvStatusPacket packet);
}
