/*
 * Builds the fixed 48-byte login request: PacketUtil fills the magic, type byte and both
 * credential slots, then the command byte is set to 17.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class AuthenticatePacket
        implements Packet {
    private byte[] data = null;

    public AuthenticatePacket(String username, String password) {
        this.data = new byte[48];
        // Each credential must fit its 16-byte slot, since the slots start at 16 and 32; this is
        // the same limit PacketUtil's setters enforce.
        PacketUtil.initLogin(this, username, password);
        PacketUtil.setCommand(this, 17);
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
            DXTdebug.debug_trace("DXT: AuthenticatePacket:");
            DXTdebug.debug_trace("DXT: *********************");
            DXTdebug.debug_trace("DXT:\tLength:" + getLength());
            DXTdebug.debug_trace("DXT: *********************");
            return;
        }
        DXTdebug.debug_trace("DXT: AuthenticatePacket");
    }
}
