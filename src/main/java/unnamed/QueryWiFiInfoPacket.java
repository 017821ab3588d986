/*
 * Fixed 48-byte request with the standard header, command 11 and every other byte zero; dump logs
 * its length when verbose and only its name otherwise.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class QueryWiFiInfoPacket
  implements Packet
{
  private byte[] data = null;
  
  public QueryWiFiInfoPacket()
  {
    // The buffer never changes size, so getLength always returns 48.
    this.data = new byte[48];
    PacketUtil.initHeader(this);
    PacketUtil.setCommand(this, 11);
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
      DXTdebug.debug_trace("DXT: QueryWiFiInfoPacket:");
      DXTdebug.debug_trace("DXT: *********************");
      DXTdebug.debug_trace("DXT:\tLength:" + getLength());
      DXTdebug.debug_trace("DXT: *********************");
      return;
    }
    DXTdebug.debug_trace("DXT: QueryWiFiInfoPacket");
  }
}
