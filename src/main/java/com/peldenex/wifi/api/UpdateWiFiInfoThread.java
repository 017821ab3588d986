/*
 * Sends one packet carrying the given Wi-Fi info through the manager's sendPacket. The
 * wifiInfoSending flag is set before the send and is not cleared here.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.WiFiInfo;

import unnamed.SetWiFiInfoPacket;

class UpdateWiFiInfoThread extends Thread {
    final DxtWiFiManager manager;
    final WiFiInfo wifiInfo;

    UpdateWiFiInfoThread(DxtWiFiManager manager, WiFiInfo wifiInfo) {
        super();
        this.manager = manager;
        this.wifiInfo = wifiInfo;
    }

    @Override
    public void run() {
        this.manager.wifiInfoSending = true;
        SetWiFiInfoPacket packet = new SetWiFiInfoPacket();
        packet.setWifiInfo(this.wifiInfo);
        this.manager.sendPacket(packet);
        DXTdebug.debug_autoConnect("Send");
    }
}
