package com.peldenex.wifi.api;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import unnamed.DirectRequestPacket;

class CardInfoRequestThread extends Thread {
    final DxtWiFiManager this$0;
    final InetAddress val$ip;

    CardInfoRequestThread(DxtWiFiManager dxtWiFiManager, InetAddress inetAddress) {
        super();
        this.this$0 = dxtWiFiManager;
        this.val$ip = inetAddress;
    }

    @Override
    public void run() {
        DirectRequestPacket packet = new DirectRequestPacket();
        // Built by hand and sent straight on the manager's socket to the given address and
        // dataPort, not through sendPacket.
        DatagramPacket dpTx = new DatagramPacket(packet.getData(), packet.getData().length, this.val$ip, DxtWiFiManager.dataPort);
        try {
            this.this$0.socket.send(dpTx);
        } catch (IOException e) {
            // A send failure is only logged. There is no retry.
            e.printStackTrace();
        }
    }
}
