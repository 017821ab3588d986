package com.peldenex.wifi.api;

import unnamed.SetElemPacket;

class AppLockThread extends Thread {
    final DxtWiFiManager this$0;

    AppLockThread(DxtWiFiManager dxtWiFiManager) {
        super();
        this.this$0 = dxtWiFiManager;
    }

    @Override
    public void run() {
        // Func 6 with zero ID and values. The lock flag is read from the manager when the thread
        // runs, not when it is created.
        SetElemPacket packet = new SetElemPacket(6, 0, 0, 0);
        packet.setLocked(this.this$0.locked);
        this.this$0.sendPacket(packet);
    }
}
