/*
 * Waits up to two seconds under the manager's shared lock for a packet and reports the result. A
 * received packet sends message 1 to the manager's handler and any other outcome sends message 0,
 * except that once timeoutCount reaches 5 every connection listener gets onNoReceivePacket
 * instead. The receiving flag stays set for the whole wait and is cleared at the end.
 */
package com.peldenex.wifi.api;

import android.os.Message;

import java.util.concurrent.TimeUnit;

import unnamed.ConnectionListener;

class PollWaitThread extends Thread {
    final DxtWiFiManager manager;

    PollWaitThread(DxtWiFiManager manager, String threadName) {
        super(threadName);
        this.manager = manager;
    }

    @Override
    public void run() {
        DxtWiFiManager.lock.lock();
        boolean timeout = true;
        // packetReceived is cleared before waiting, so a value left from an earlier poll is not
        // taken as a new packet.
        this.manager.packetReceived = false;
        this.manager.receiving.set(true);
        this.manager.resetReceiveState();
        try {
            // await releases the lock while waiting and takes it back before returning.
            DxtWiFiManager.readyCondition.await(2, TimeUnit.SECONDS);
            Message msg;
            if (this.manager.packetReceived) {
                msg = this.manager.handler.obtainMessage(1);
                this.manager.handler.sendMessage(msg);
                timeout = false;
            } else if (this.manager.timeoutCount >= 5) {
                DXTdebug.debug_autoConnect("Receive Timeout over 5 Times");
                for (ConnectionListener cn : this.manager.connectionListeners) {
                    DXTdebug.debug_autoConnect("Run Over Timeout");
                    cn.onNoReceivePacket();
                }
            } else {
                msg = this.manager.handler.obtainMessage(0);
                this.manager.handler.sendMessage(msg);
            }
        } catch (InterruptedException e) {
            timeout = false;
            e.printStackTrace();
        }
        DxtWiFiManager.lock.unlock();
        // After a received packet or an interrupt, a second wait of up to two seconds keeps
        // receiving set longer before it is cleared.
        if (!timeout) {
            DxtWiFiManager.lock.lock();
            try {
                DxtWiFiManager.readyCondition.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            DxtWiFiManager.lock.unlock();
        }
        this.manager.receiving.set(false);
    }
}
