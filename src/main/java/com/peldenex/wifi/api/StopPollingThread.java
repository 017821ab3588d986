/*
 * Stops the manager's receiving, waits about half a second, then clears the manager's busy flag.
 */
package com.peldenex.wifi.api;

class StopPollingThread extends Thread {
    final DxtWiFiManager manager;

    StopPollingThread(DxtWiFiManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.stopReceiving();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.manager.busy.set(false);
    }
}
