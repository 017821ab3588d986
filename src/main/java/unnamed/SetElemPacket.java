package unnamed;

public class SetElemPacket
  implements Packet
{
  private byte[] data = null;
  
  /**
   * A 52-byte request with command 67: bytes 8-13 hold func, 81, 0, element id, hi value and lo
   * value; each int keeps only its low 8 bits. Func 1 sets an element, 2 starts (id 1) or stops
   * (id 0) live view, 6 sets the app-connect lock.
   */
  public SetElemPacket(int func, int id, int hi, int lo)
  {
    this.data = new byte[52];
    PacketUtil.initHeader(this);
    PacketUtil.setCommand(this, 67);
    this.data[8] = ((byte)func);
    this.data[9] = 81;
    this.data[10] = 0;
    this.data[11] = ((byte)id);
    this.data[12] = ((byte)hi);
    this.data[13] = ((byte)lo);
  }
  
  /**
   * Marks a func-6 request as locking by writing 0xAA at byte 9.
   */
  public void setLocked(boolean locked)
  {
    if (locked) {
      // Passing false leaves byte 9 as it is; it does not restore 81.
      data[9] = -86; //0xAA
    }
   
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
  
  @Override
  public void dump(boolean verbose) {}
}
