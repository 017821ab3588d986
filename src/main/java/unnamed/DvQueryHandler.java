package unnamed;

/**
 * Single-method callback that receives a parsed DvQueryPacket.
 */
public abstract interface DvQueryHandler
{
  public abstract void handle(DvQueryPacket packet);
}
