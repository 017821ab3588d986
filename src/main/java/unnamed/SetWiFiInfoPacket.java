/*
 * 512-byte request with command 10. Its bytes from 48 on carry a WiFiInfo blob copied in by
 * setWifiInfo, and until that call the body stays zero.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.WiFiInfo;

public class SetWiFiInfoPacket
        implements Packet {
    private byte[] data = null;

    public SetWiFiInfoPacket() {
        this.data = new byte[512];
        PacketUtil.initHeader(this);
        PacketUtil.setCommand(this, 10);
    }

    @Override
    public byte[] getData() {
        return this.data;
    }

    @Override
    public int getLength() {
        return this.data.length;
    }

    @Override
    public synchronized void dump(boolean verbose) {
        if (verbose) {
            DXTdebug.debug_trace("DXT: SetWiFiInfoPacket:");
            DXTdebug.debug_trace("DXT: *********************");
            DXTdebug.debug_trace("DXT:\tLength:" + getLength());
            DXTdebug.debug_trace("DXT: *********************");
            return;
        }
        DXTdebug.debug_trace("DXT: SetWiFiInfoPacket");
    }

    public void setWifiInfo(WiFiInfo wifiInfo) {
        // The blob must fit in the 464 bytes after byte 48, or arraycopy throws. A shorter blob
        // leaves the bytes past its end as they were.
        System.arraycopy(wifiInfo.getData(), 0, this.data, 48, wifiInfo.getData().length);
    }
}
