package unnamed;

public class DeviceControlPacket
  implements Packet
{
  private byte[] data = null;
  
  /**
   * Writes mode at byte 8 and value at 11, with fixed 81 and 0x80 at bytes 9 and 10.
   */
  public DeviceControlPacket(int mode, int value, int arg2, int arg3)
  {
    data = new byte[52];
    PacketUtil.initHeader(this);
    PacketUtil.setCommand(this, 68);
    data[8] = ((byte)mode);
    data[9] = 81;
    data[10] = -128;
    data[11] = ((byte)value);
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
