/*
 * 52-byte request with command 32, holding an LBA at byte 8 and a count at 12. setLba writes
 * straight into the buffer with no upper bound, unlike ReadDataPacket.
 */
package unnamed;

public class WriteLbaPacket
  implements Packet
{
  private byte[] data = null;
  private long lba = 0L;
  private int count = 0;
  
  public WriteLbaPacket()
  {
    this.data = new byte[52];
    PacketUtil.initHeader(this);
    PacketUtil.setCommand(this, 32);
    updateLba();
    updateCount();
  }
  
  @Override
  public byte[] getData()
  {
    return this.data;
  }
  
  @Override
  public int getLength()
  {
    return this.data.length;
  }
  
  public void setLba(long lba)
  {
    this.lba = lba;
    updateLba();
  }
  
  public void updateLba()
  {
    ByteUtil.writeLong(this.lba, this.data, 8);
  }
  
  public void updateCount()
  {
    ByteUtil.writeInt(this.count, this.data, 12);
  }
  
  @Override
  public void dump(boolean verbose) {}
}
