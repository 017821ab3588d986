/*
 * Read-only view over a received data block; each getter decodes one fixed header field on demand,
 * and nothing is parsed up front. The LBA is at 8, then count, data offset and data length as
 * shorts at 12, 14 and 16. A status byte follows at 18, a sub-command at 19 and the transfer id at
 * 20.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class DataBlockPacket
  implements Packet
{
  private byte[] data = null;
  private int length;
  
  public DataBlockPacket(byte[] data, int length)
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
    // The 24-byte minimum here is smaller than the 42 bytes that the ack and response views
    // require.
    if (this.length < 24) {
      return false;
    }
    return true;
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
  
  public int getDataLength()
  {
    return ByteUtil.readShort(this.data, 16);
  }
  
  public int getTransferId()
  {
    return ByteUtil.readInt(this.data, 20);
  }
  
  public int getStatusLow()
  {
    // Byte 18 packs two nibbles: 0x35 gives a low status of 5 and a high status of 3.
    return this.data[18] & 0xF;
  }
  
  public int getSubCommand()
  {
    // Returned signed, so a sub-command above 127 comes back negative.
    return this.data[19];
  }
  
  public int getStatusHigh()
  {
    return (this.data[18] & 0xF0) >> 4;
  }
  
  @Override
  public void dump(boolean verbose)
  {
    if (verbose)
    {
      DXTdebug.debug_trace("DXT: DataPacket:");
      DXTdebug.debug_trace("DXT: *********************");
      DXTdebug.debug_trace("DXT:\tLength:" + this.length);
      DXTdebug.debug_trace("DXT:\tLBA:" + getLba());
      DXTdebug.debug_trace("DXT:\tCount:" + getCount());
      DXTdebug.debug_trace("DXT:\tDataOffset:" + getDataOffset());
      DXTdebug.debug_trace("DXT:\tDataLength:" + getDataLength());
      DXTdebug.debug_trace("DXT:\tTransferID:" + getTransferId());
      DXTdebug.debug_trace("DXT: *********************");
    }
  }
}
