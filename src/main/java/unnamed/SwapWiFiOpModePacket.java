/*
 * 48-byte request with command 15. For access-point mode it writes bytes 65 and 80 and the channel
 * at 8-10; otherwise those bytes stay zero.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class SwapWiFiOpModePacket
  implements Packet
{
  private byte[] data = null;
  
  public SwapWiFiOpModePacket(boolean accessPoint, int channel)
  {
    this.data = new byte[48];
    if (accessPoint)
    {
      this.data[8] = 65;
      this.data[9] = 80;
      // The channel is cast to a byte, so only its low 8 bits are sent.
      this.data[10] = ((byte)channel);
    }
    // Writing the header after the body is harmless, because the header only touches bytes 0-7.
    PacketUtil.initHeader(this);
    PacketUtil.setCommand(this, 15);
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
      DXTdebug.debug_trace("DXT: SwapWiFiOPModePacket:");
      DXTdebug.debug_trace("DXT: *********************");
      DXTdebug.debug_trace("DXT:\tLength:" + getLength());
      DXTdebug.debug_trace("DXT: *********************");
      return;
    }
    DXTdebug.debug_trace("DXT: SwapWiFiOPModePacket");
  }
}
