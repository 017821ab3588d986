/*
 * Runs the manager's loadCardInfo on its own thread, so the caller does not wait for it.
 */
package com.peldenex.wifi.api;

class LoadCardInfoThread extends Thread {
    final DxtWiFiManager manager;

    LoadCardInfoThread(DxtWiFiManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.loadCardInfo();
    }
}
