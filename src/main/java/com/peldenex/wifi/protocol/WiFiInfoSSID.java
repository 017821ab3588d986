package com.peldenex.wifi.protocol;

/**
 * An access point's SSID and key; an empty key means an open network.
 */
public class WiFiInfoSSID {
    private String name;
    private String key;

    public WiFiInfoSSID(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return this.name;
    }

    public String getKey() {
        return this.key;
    }
}
