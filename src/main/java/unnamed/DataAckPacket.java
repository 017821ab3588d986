/*
 * Wraps a received acknowledgement without copying it; the LBA at byte 8 and two short fields at
 * 12 and 14 are read on demand through ByteUtil.
 */
package unnamed;

public class DataAckPacket
  implements Packet
{
  private byte[] data = null;
  private int length;
  
  public DataAckPacket(byte[] data, int length)
  {
    this.data = data;
    this.length = length;
  }
  
  @Override
  public byte[] getData()
  {
    return this.data;
  }
  
  @Override
  public int getLength()
  {
    return this.length;
  }
  
  public boolean isValid()
  {
    if (!PacketUtil.isValid(this)) {
      return false;
    }
    // Valid only when the common header checks pass and at least 42 bytes are claimed.
    return this.length >= 42;
  }
  
  public int getLba()
  {
    return ByteUtil.readInt(this.data, 8);
  }
  
  public int getCount()
  {
    return ByteUtil.readShort(this.data, 12);
  }
  
  public int getDataOffset()
  {
    return ByteUtil.readShort(this.data, 14);
  }
  
  @Override
  public void dump(boolean verbose) {}
}
