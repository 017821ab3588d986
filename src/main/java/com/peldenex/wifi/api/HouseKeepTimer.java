/*
 * A periodic task that opens the broadcast command socket when there is none. It looks for a
 * device until card info arrives, then runs the manager's checks and status requests on each tick.
 */
package com.peldenex.wifi.api;

import java.net.SocketException;
import java.util.TimerTask;

import unnamed.DxtReceiver;

class HouseKeepTimer extends TimerTask {
	final DxtWiFiManager manager;

	HouseKeepTimer(DxtWiFiManager manager) {
		this.manager= manager;
	}

	public void run() {
		// If creating the receiver throws, it stays null and the next tick tries again.
		if (this.manager.receiver == null) {
			try {
				this.manager.receiver = new DxtReceiver(DxtWiFiManager.commandPort);
				this.manager.receiver
						.addCardInfoListener(this.manager);
				this.manager.socket = this.manager.receiver.getSocket();
				this.manager.socket.setBroadcast(true);
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
		}
		if (this.manager.receiver != null) {
			if (this.manager.cardInfo == null) {
				DxtWiFiManager.housekeepCount += 1L;
				// Searches only when the counter's remainder is 9, so on one tick in ten.
				if (DxtWiFiManager.housekeepCount % 10L == 9L)
					this.manager.searchDevice();
			} else {
				this.manager.checkCommandQueue();
				this.manager.checkDataTransfer();
				this.manager.checkPacketTimeouts();
				this.manager.checkFileStatus();
				this.manager.requestStatus();
				if ((DxtWiFiManager.deviceType & DxtWiFi.LIB_MODE_WCVR) == DxtWiFi.LIB_MODE_WCVR && this.manager.wifiInfoSending)
					this.manager.requestWifiInfo();
				this.manager.checkDataBlocks();
				if (DxtWiFiManager.dataSending.get()) {
					// Each tick spent sending adds to errorCount. Reaching dataTimeoutLimit ends
					// the transfer and resets the count.
					if (DxtWiFiManager.errorCount.incrementAndGet() >= DxtWiFiManager.dataTimeoutLimit) {
						DxtWiFiManager.receiveStarted.set(false);
						DxtWiFiManager.dataSending.set(false);
						DxtWiFiManager.errorCount.set(0);
					}
				}
			}
		}
	}
}
