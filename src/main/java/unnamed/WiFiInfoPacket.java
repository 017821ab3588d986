/*
 * Keeps the received array as it is and reads only the status byte at 14 up front; all other
 * content is reached through getData.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

/**
 * A received reply: the Wi-Fi info reply (command 11, info blob from byte 48) or the login reply
 * (command 17, status at byte 14).
 */
public class WiFiInfoPacket
  implements EventPacket
{
  private byte[] data = null;
  /**
   * -1 means byte 14 could not be read, but a real 0xFF status byte also reads as -1.
   */
  private int status = -1;
  private int length;
  
  public WiFiInfoPacket(byte[] data, int length)
  {
    this.data = data;
    this.length = length;
    try
    {
      // A null or too-short array is caught and logged here, so construction does not fail on
      // short input.
      this.status = this.data[14];
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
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
    return this.length;
  }
  
  @Override
  public void dump(boolean verbose)
  {
    if (verbose)
    {
      DXTdebug.debug_trace("DXT: WiFiInfoPacket:");
      DXTdebug.debug_trace("DXT: *********************");
      DXTdebug.debug_trace("DXT:\tLength:" + this.length);
      DXTdebug.debug_trace("DXT: *********************");
      return;
    }
    DXTdebug.debug_trace("DXT: WiFiInfoPacket");
  }
  
  public int getStatus()
  {
    return this.status;
  }
}
