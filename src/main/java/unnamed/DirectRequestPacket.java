package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class DirectRequestPacket
  implements Packet
{
  private byte[] data = null;
  
  /**
   * Header-only 48-byte request with command 1, sent to one known address and answered with a
   * card info packet; bytes 8-47 stay zero.
   */
  public DirectRequestPacket()
  {
    this.data = new byte[48];
    PacketUtil.initHeader(this);
    PacketUtil.setCommand(this, 1);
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
      DXTdebug.debug_trace("DXT: DirectRequestPacket:");
      DXTdebug.debug_trace("DXT: *********************");
      DXTdebug.debug_trace("DXT:\tLength:" + getLength());
      DXTdebug.debug_trace("DXT: *********************");
      return;
    }
    DXTdebug.debug_trace("DXT: DirectRequestPacket");
  }
}
