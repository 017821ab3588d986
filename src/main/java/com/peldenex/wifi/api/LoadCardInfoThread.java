package com.peldenex.wifi.api;

class LoadCardInfoThread extends Thread {
    final DxtWiFiManager this$0;

    LoadCardInfoThread(DxtWiFiManager dxtWiFiManager) {
        super();
        this.this$0 = dxtWiFiManager;
    }

    @Override
    public void run() {
        // loadCardInfo runs on this new thread, not on the caller's.
        this.this$0.loadCardInfo();
    }
}
