package unnamed;

public class DeviceConfigPacket
  implements Packet
{
  private byte[] data = null;
  
  /**
   * Bytes 8-13 hold video size, 81, 0, image size, focus mode and sound; each int keeps only its
   * low 8 bits.
   */
  public DeviceConfigPacket(int videoSize, int imageSize, int focusMode, int sound)
  {
    this.data = new byte[52];
    PacketUtil.initHeader(this);
    PacketUtil.setCommand(this, 67);
    this.data[8] = ((byte)videoSize);
    this.data[9] = 81;
    this.data[10] = 0;
    this.data[11] = ((byte)imageSize);
    this.data[12] = ((byte)focusMode);
    this.data[13] = ((byte)sound);
  }
  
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
