package com.peldenex.wifi.api;

import unnamed.BasicRequestPacket;

class PollRequestThread extends Thread {
    final DxtWiFiManager this$0;

    PollRequestThread(DxtWiFiManager dxtWiFiManager) {
        super();
        this.this$0 = dxtWiFiManager;
    }

    @Override
    public void run() {
        // Sends the request off the calling thread.
        this.this$0.sendPacket(new BasicRequestPacket());
    }
}
