/*
 * A thread that builds one BasicRequestPacket, hands it to the manager's sendPacket and then ends.
 */
package com.peldenex.wifi.api;

import unnamed.BasicRequestPacket;

class PollRequestThread extends Thread {
    final DxtWiFiManager manager;

    PollRequestThread(DxtWiFiManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        // Sends the request off the calling thread.
        this.manager.sendPacket(new BasicRequestPacket());
    }
}
