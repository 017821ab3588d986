/*
 * Request whose whole payload is the string "CAM" encoded with the default charset; unlike the
 * other requests here, it carries no magic or header bytes.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class GetCardInfoPacket
        implements Packet {
    private byte[] data = null;

    public GetCardInfoPacket() {
        this.data = "CAM".getBytes();
    }

    @Override
    public final byte[] getData() {
        return this.data;
    }

    @Override
    public int getLength() {
        return this.data.length;
    }

    @Override
    public void dump(boolean verbose) {
        DXTdebug.debug_trace("DXT:GetCardInfoPacket:");
        DXTdebug.debug_trace("DXT:*********************");
        DXTdebug.debug_trace("DXT:\tLength:" + this.data.length);
        DXTdebug.debug_trace("DXT:*********************");
    }
}
