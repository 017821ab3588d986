package com.peldenex.wifi.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The card's Wi-Fi settings: IP address, channel and access-point SSID and key. In byte form
 * (103 bytes) bytes 0-3 hold the IP in dotted order, 4 the channel, 5 the SSID length, 6-37 the
 * SSID, 38 the key length and 39-102 the key.
 */
public class WiFiInfo {
    private static final int LENGTH = 103;
    private static final int MAX_SSID_LENGTH = 32;
    private static final int MAX_KEY_LENGTH = 64;

    private byte[] ip = new byte[4];
    private int channel;
    private WiFiInfoSSID apSSID;

    /**
     * Parses the byte form starting at offset; a length byte larger than its slot is cut to the
     * slot.
     */
    public WiFiInfo(byte[] data, int offset) {
        System.arraycopy(data, offset, this.ip, 0, 4);
        this.channel = data[offset + 4] & 0xFF;
        int ssidLength = Math.min(data[offset + 5] & 0xFF, MAX_SSID_LENGTH);
        int keyLength = Math.min(data[offset + 38] & 0xFF, MAX_KEY_LENGTH);
        this.apSSID = new WiFiInfoSSID(
                new String(data, offset + 6, ssidLength, StandardCharsets.UTF_8),
                new String(data, offset + 39, keyLength, StandardCharsets.UTF_8));
    }

    /**
     * A blank info: IP 0.0.0.0, channel 0 and an empty SSID and key.
     */
    public static WiFiInfo createNew() throws IOException {
        return new WiFiInfo(new byte[LENGTH], 0);
    }

    public byte[] getData() {
        byte[] data = new byte[LENGTH];
        System.arraycopy(this.ip, 0, data, 0, 4);
        data[4] = (byte) this.channel;
        byte[] ssid = this.apSSID.getName().getBytes(StandardCharsets.UTF_8);
        data[5] = (byte) ssid.length;
        System.arraycopy(ssid, 0, data, 6, ssid.length);
        byte[] key = this.apSSID.getKey().getBytes(StandardCharsets.UTF_8);
        data[38] = (byte) key.length;
        System.arraycopy(key, 0, data, 39, key.length);
        return data;
    }

    /**
     * Dotted form, e.g. "192.168.1.1".
     */
    public String getIP() {
        return (this.ip[0] & 0xFF) + "." + (this.ip[1] & 0xFF) + "." + (this.ip[2] & 0xFF) + "."
                + (this.ip[3] & 0xFF);
    }

    /**
     * Anything other than four dotted numbers 0-255 throws and leaves the IP as it was.
     */
    public void setIP(String value) throws IOException {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            throw new IOException("Invalid IP address: " + value);
        }
        byte[] parsed = new byte[4];
        for (int i = 0; i < 4; i++) {
            int part;
            try {
                part = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid IP address: " + value);
            }
            if (part < 0 || part > 255) {
                throw new IOException("Invalid IP address: " + value);
            }
            parsed[i] = (byte) part;
        }
        this.ip = parsed;
    }

    /**
     * 1-based, e.g. 6 for channel 6.
     */
    public int getChannel() {
        return this.channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public WiFiInfoSSID getApSSID() {
        return this.apSSID;
    }

    /**
     * The limits are the slot sizes of the byte form, in UTF-8 bytes: 32 for the SSID and 64 for
     * the key.
     */
    public void setApSSID(WiFiInfoSSID apSSID) throws IOException {
        if (apSSID.getName().getBytes(StandardCharsets.UTF_8).length > MAX_SSID_LENGTH) {
            throw new IOException("Invalid length of SSID, length=" + apSSID.getName().length());
        }
        if (apSSID.getKey().getBytes(StandardCharsets.UTF_8).length > MAX_KEY_LENGTH) {
            throw new IOException("Invalid length of key, length=" + apSSID.getKey().length());
        }
        this.apSSID = apSSID;
    }
}
