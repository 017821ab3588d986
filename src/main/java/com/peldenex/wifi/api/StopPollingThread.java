package com.peldenex.wifi.api;

class StopPollingThread extends Thread {
    final DxtWiFiManager this$0;

    StopPollingThread(DxtWiFiManager dxtWiFiManager) {
        super();
        this.this$0 = dxtWiFiManager;
    }

    @Override
    public void run() {
        // busy is released only after receiving stops and a further 500 ms pause.
        this.this$0.stopReceiving();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // busy stays true for the whole pause.
        this.this$0.busy.set(false);
    }
}
