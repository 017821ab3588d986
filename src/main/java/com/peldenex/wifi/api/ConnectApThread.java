package com.peldenex.wifi.api;

import unnamed.ConnectApPacket;

class ConnectApThread extends Thread {
    final DxtWiFiManager this$0;
    final boolean val$connectToMyAP;
    final int val$connectToMyApIdx;

    /**
     * Both values are copied at construction. Later changes by the caller do not reach the packet.
     */
    ConnectApThread(DxtWiFiManager dxtWiFiManager, boolean connectToMyAP, int connectToMyApIdx) {
        super();
        this.this$0 = dxtWiFiManager;
        this.val$connectToMyAP = connectToMyAP;
        this.val$connectToMyApIdx = connectToMyApIdx;
    }

    @Override
    public void run() {
        this.this$0.sendPacket(new ConnectApPacket(this.val$connectToMyAP, this.val$connectToMyApIdx));
    }
}
