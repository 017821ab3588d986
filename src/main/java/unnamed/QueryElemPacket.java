package unnamed;

public class QueryElemPacket
  implements Packet
{
  private byte[] data = null;
  
  /**
   * A 52-byte request with command 68: func at byte 8 and element id at 11 (0 = all elements,
   * 80 = the clock), with fixed 81 and 0x80 at bytes 9 and 10. hi and lo are not sent.
   */
  public QueryElemPacket(int func, int id, int hi, int lo)
  {
    data = new byte[52];
    PacketUtil.initHeader(this);
    PacketUtil.setCommand(this, 68);
    data[8] = ((byte)func);
    data[9] = 81;
    data[10] = -128;
    data[11] = ((byte)id);
    data[12] = 0;
    data[13] = 0;
  }
  
  @Override
  public byte[] getData()
  {
    return data;
  }
  
  @Override
  public int getLength()
  {
    return data.length;
  }
  
  @Override
  public void dump(boolean verbose) {}
}
