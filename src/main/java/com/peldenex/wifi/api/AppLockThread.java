package com.peldenex.wifi.api;

import unnamed.SetElemPacket;

class AppLockThread extends Thread {
    final DxtWiFiManager manager;

    AppLockThread(DxtWiFiManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        // The app-lock func with zero ID and values. The lock flag is read from the manager when
        // the thread runs, not when it is created.
        SetElemPacket packet = new SetElemPacket(DxtWiFiManager.FUNC_APP_LOCK, 0, 0, 0);
        packet.setLocked(this.manager.locked);
        this.manager.sendPacket(packet);
    }
}
