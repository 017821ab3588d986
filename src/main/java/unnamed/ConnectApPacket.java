package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class ConnectApPacket
  implements Packet
{
  private byte[] data = null;
  
  /**
   * A 48-byte request with command 14: byte 8 is 1 to connect to the phone's access point and 0
   * otherwise, byte 9 the index of that access point; each int keeps only its low 8 bits.
   */
  public ConnectApPacket(boolean connectToMyAP, int connectToMyApIdx)
  {
    this.data = new byte[48];
    PacketUtil.initHeader(this);
    PacketUtil.setCommand(this, 14);
    this.data[8] = ((byte)(connectToMyAP ? 1 : 0));
    this.data[9] = ((byte)connectToMyApIdx);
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
  public synchronized void dump(boolean verbose)
  {
    if (verbose)
    {
      DXTdebug.debug_trace("DXT: ConnectApPacket:");
      DXTdebug.debug_trace("DXT: *********************");
      DXTdebug.debug_trace("DXT:\tLength:" + getLength());
      DXTdebug.debug_trace("DXT: *********************");
      return;
    }
    DXTdebug.debug_trace("DXT: ConnectApPacket");
  }
}
