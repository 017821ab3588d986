package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.WiFiInfo;

import unnamed.SetWiFiInfoPacket;

class UpdateWiFiInfoThread extends Thread {
    final DxtWiFiManager this$0;
    final WiFiInfo val$wifiInfo;

    UpdateWiFiInfoThread(DxtWiFiManager dxtWiFiManager, WiFiInfo wiFiInfo) {
        super();
        this.this$0 = dxtWiFiManager;
        this.val$wifiInfo = wiFiInfo;
    }

    @Override
    public void run() {
        // Set before the packet goes out. This thread never clears it.
        this.this$0.wifiInfoSending = true;
        SetWiFiInfoPacket packet = new SetWiFiInfoPacket();
        packet.setWifiInfo(this.val$wifiInfo);
        this.this$0.sendPacket(packet);
        // Logged only after sendPacket returns.
        DXTdebug.debug_autoConnect("Send");
    }
}
