/*
 * Reads a status reply's type from byte 8 and its state from byte 9 once, in the constructor;
 * isIdle is true only when the state byte is zero.
 */
package unnamed;

public class DvStatusPacket
        implements Packet {
    private byte[] data = null;
    private int length;
    private int state;
    private int type;

    public DvStatusPacket(byte[] data, int length) {
        this.data = data;
        this.length = length;
        // Both bytes are read eagerly, so an array shorter than 10 bytes throws here.
        this.state = this.data[9];
        this.type = this.data[8];
    }

    @Override
    public byte[] getData() {
        return this.data;
    }

    @Override
    public int getLength() {
        return this.length;
    }

    public boolean isValid() {
        if (!PacketUtil.isValid(this)) {
            return false;
        }
        return true;
    }

    public boolean isIdle() {
        return this.state == 0;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public void dump(boolean verbose) {
    }
}
