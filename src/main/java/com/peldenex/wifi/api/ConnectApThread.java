/*
 * Sends one connect-AP packet, built from the connectToMyAP flag and index, through the manager's
 * sendPacket on its own thread, so the caller does not wait for the send.
 */
package com.peldenex.wifi.api;

import unnamed.ConnectApPacket;

class ConnectApThread extends Thread {
    final DxtWiFiManager manager;
    final boolean connectToMyAP;
    final int connectToMyApIdx;

    ConnectApThread(DxtWiFiManager manager, boolean connectToMyAP, int connectToMyApIdx) {
        super();
        this.manager = manager;
        this.connectToMyAP = connectToMyAP;
        this.connectToMyApIdx = connectToMyApIdx;
    }

    @Override
    public void run() {
        this.manager.sendPacket(new ConnectApPacket(this.connectToMyAP, this.connectToMyApIdx));
    }
}
