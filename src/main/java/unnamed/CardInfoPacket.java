/*
 * Decodes the card-info reply in the constructor and serves the results through getters. Fixed
 * offsets hold the IP, MAC, interface and SD fields. A zero-ended version string at 26 gives the
 * version numbers, and a length-prefixed name starts at 42. An id/length/value entry list follows
 * the name and becomes ElemIdInfo objects, with ids 0, 3 and 4 handled apart. Defaults for ids 121
 * and 122 are appended when the reply has no id 121.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.ElemIdInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class CardInfoPacket
        implements Packet {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private byte[] data = null;
    /**
     * The version defaults to 3.0.0 when the text is missing or not numeric; a parse failure keeps
     * whatever parts were already read.
     */
    private int majorVersion = 3;
    private int minorVersion = 0;
    private int patchVersion = 0;
    private ArrayList elements = new ArrayList();
    private int modeFlag = 0;
    private int modeValue = 0;
    private int length;
    private String firmwareVersion;
    private String productName;
    private int offset;
    private int entryCount;
    private int entryLength;
    private String model;

    public CardInfoPacket(byte[] data, int length) {
        boolean createParking = true;
        this.data = data;
        this.length = length;
        // Lengths read from the reply are clamped against the smaller of the claimed length and
        // the real array, so they cannot run past the received bytes.
        int limit = Math.min(length, data.length);
        int versionLength;
        // Counts version characters: up to 12 bytes from 26, stopping at the first zero byte or at
        // the limit.
        for (versionLength = 0; (versionLength < 12) && (26 + versionLength < limit) && (this.data[(26 + versionLength)] != 0); versionLength++) {
            ;
        }
        this.firmwareVersion = new String(this.data, 26, versionLength);
        String versionText = this.firmwareVersion.toLowerCase();
        // For "Ver 4.1.2", the lowercase text loses its "ver " prefix and becomes "4.1.2", which
        // gives 4, 1 and 2.
        if (versionText.indexOf("ver ") != -1) {
            versionText = versionText.substring("ver ".length());
        }
        String[] versionParts = versionText.trim().split("\\.");
        try {
            if (versionParts.length > 0) {
                this.majorVersion = Integer.parseInt(versionParts[0]);
                if (versionParts.length > 1) {
                    this.minorVersion = Integer.parseInt(versionParts[1]);
                    if (versionParts.length > 2) {
                        this.patchVersion = Integer.parseInt(versionParts[2]);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Byte 42 is read as a signed byte, so values above 127 read negative and are clamped to
        // 0. A length past the limit is cut, e.g. limit 50 with length 10 gives 7.
        int nameLength = limit > 42 ? this.data[42] : 0;
        if (nameLength < 0) {
            nameLength = 0;
        }
        if (43 + nameLength > limit) {
            nameLength = Math.max(0, limit - 43);
        }
        this.productName = new String(this.data, 43, nameLength);
        this.offset = (43 + nameLength);
        // The count sits one byte after the name, so the byte at the name's end is skipped, and
        // entries begin two bytes after the name.
        this.entryCount = (this.offset + 1 < limit) ? this.data[(this.offset + 1)] : 0;
        this.offset += 2;
        // Each entry: id byte, length byte, then the value bytes
        for (int entry = 0; entry < this.entryCount; entry++) {
            // Stops at the first entry whose length byte is missing, negative or runs past the
            // limit; later entries are dropped.
            if (this.offset + 1 >= limit) {
                break;
            }
            this.entryLength = this.data[(this.offset + 1)];
            if ((this.entryLength < 0) || (this.offset + 2 + this.entryLength > limit)) {
                break;
            }
            // Among nonzero ids, 3 only sets modeFlag, 4 packs four value bytes big-endian into
            // modeValue, and every other id becomes an element.
            if (this.data[this.offset] != 0) {
                if (this.data[this.offset] == 3) {
                    this.modeFlag = 1;
                } else {
                    if (this.data[this.offset] == 4) {
                        if (this.offset + 6 <= limit) {
                            this.modeValue = (this.data[(this.offset + 2 + 0)] << 24);
                            this.modeValue |= (this.data[(this.offset + 2 + 1)] & 0xFF) << 16;
                            this.modeValue |= (this.data[(this.offset + 2 + 2)] & 0xFF) << 8;
                            this.modeValue |= this.data[(this.offset + 2 + 3)] & 0xFF;
                        }
                    } else {
                        if (this.data[this.offset] == 121) {
                            createParking = false;
                        }
                        // A two-byte value keeps both bytes as hi and lo. Any other length, zero
                        // included, stores the byte at offset+2 as lo with hi 0, but only when
                        // that byte lies inside the limit.
                        if (this.entryLength == 2) {
                            this.elements.add(new ElemIdInfo(this.data[this.offset] & 0xFF, 
                                    this.data[(this.offset + 2)], this.data[(this.offset + 3)]));
                        } else if (this.offset + 2 < limit) {
                            this.elements.add(new ElemIdInfo(this.data[this.offset] & 0xFF, 0,
                                    this.data[(this.offset + 2)]));
                        }
                    }
                }
            } else {
                // Entry 0 holds the model name; any model other than the default is flagged with 1
                this.model = new String(this.data, this.offset + 2, this.entryLength);
                int otherModel = !this.model.equals("GPDV6624") ? 1 : 0;
                DXTdebug.debug_brian("b1248:" + otherModel);
                this.elements.add(new ElemIdInfo(0xff & this.data[this.offset], 0, otherModel));
            }
            // Advances past the id, length and value bytes; an entry of length 2 at offset 60
            // moves the next read to 64.
            this.offset += this.entryLength + 2;
        }
        // When no entry with id 121 arrived, ids 121 and 122 are added with hi 0 and lo 255.
        if (createParking) {
            DXTdebug.debug_brian("create_parking");
            this.elements.add(new ElemIdInfo(121, 0, 255));
            this.elements.add(new ElemIdInfo(122, 0, 255));
        }
        // Each id-107 element appends "-" and its lo value to the name, so "X" with lo 2 becomes
        // "X-2".
        Iterator iterator = this.elements.iterator();
        while (iterator.hasNext()) {
            ElemIdInfo elemIdInfo = (ElemIdInfo) iterator.next();
            if (elemIdInfo.getId() == 107) {
                this.productName = (this.productName + "-" + String.valueOf(elemIdInfo.getLoValue()));
            }
        }
    }

    @Override
    public byte[] getData() {
        return this.data;
    }

    @Override
    public int getLength() {
        return this.length;
    }

    @Override
    public void dump(boolean verbose) {
        DXTdebug.debug_trace("DXT:CardInfoPacket:");
        DXTdebug.debug_trace("DXT:*********************");
        DXTdebug.debug_trace("DXT:\tLength:" + this.length);
        DXTdebug.debug_trace("DXT:\tIP:" + getIp());
        DXTdebug.debug_trace("DXT:\tMac Address:" + getMac());
        DXTdebug.debug_trace("DXT:\tInterface:" + getInterface());
        DXTdebug.debug_trace("DXT:\tFirmware Version:" + getFirmwareVersion());
        DXTdebug.debug_trace("DXT:\tSD Card Capacity:" + getSdCapacity());
        DXTdebug.debug_trace("DXT:*********************");
    }

    /**
     * Needs the common header checks plus at least 42 claimed bytes, which covers the fixed fields
     * up to byte 41.
     */
    public boolean isValid() {
        if (!PacketUtil.isValid(this)) {
            return false;
        }
        return this.length >= 42;
    }

    public String getIp() {
        return String.valueOf(this.data[14] & 0xFF) + "." + String.valueOf(this.data[15] & 0xFF)
                + "." + String.valueOf(this.data[16] & 0xFF) + "." + String.valueOf(this.data[17] & 0xFF);
    }

    public String getMac() {
        // Builds 17 characters from bytes 18-23: six two-digit hex pairs joined by five colons,
        // e.g. "00:1A:2B:3C:4D:5E".
        char[] macChars = new char[17];
        for (int i = 0; i < 6; i++) {
            int value = this.data[(18 + i)] & 0xFF;
            int position = i * 3;
            macChars[position] = HEX_DIGITS[(value >>> 4)];
            macChars[(position + 1)] = HEX_DIGITS[(value & 0xF)];
            if (i != 5) {
                macChars[(position + 2)] = ':';
            }
        }
        return new String(macChars);
    }

    public String getInterface() {
        return new String(this.data, 24, 2);
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public String getProductName() {
        return this.productName;
    }

    public boolean isSdReady() {
        return this.data[41] == 0;
    }

    public long getSdCapacity() {
        return ByteUtil.readLong(this.data, 37);
    }

    public boolean hasExtendedVersion() {
        // True only for major versions above 3, so the default 3.0.0 does not count as extended.
        return this.majorVersion > 3;
    }

    public int getMajorVersion() {
        return this.majorVersion;
    }

    public ArrayList getElements() {
        return this.elements;
    }

    public int getModeFlag() {
        return this.modeFlag;
    }

    public int getModeValue() {
        return this.modeValue;
    }
}
