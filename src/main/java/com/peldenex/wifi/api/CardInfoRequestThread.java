/*
 * Sends one direct-request packet as a UDP datagram through the manager's socket, to the given
 * address on the manager's data port; a send failure is only printed.
 */
package com.peldenex.wifi.api;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import unnamed.DirectRequestPacket;

class CardInfoRequestThread extends Thread {
    final DxtWiFiManager manager;
    final InetAddress ip;

    CardInfoRequestThread(DxtWiFiManager manager, InetAddress ip) {
        super();
        this.manager = manager;
        this.ip = ip;
    }

    @Override
    public void run() {
        DirectRequestPacket packet = new DirectRequestPacket();
        DatagramPacket dpTx = new DatagramPacket(packet.getData(), packet.getData().length, this.ip, DxtWiFiManager.dataPort);
        try {
            // No reply is read here.
            this.manager.socket.send(dpTx);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
