package com.peldenex.wifi.api;

import java.net.SocketException;
import java.util.TimerTask;

import unnamed.CardInfoListener;
import unnamed.DxtReceiver;

class HouseKeepTimer extends TimerTask {
	final DxtWiFiManager this$0;

	HouseKeepTimer(DxtWiFiManager manager) {
		this.this$0= manager;
	}

	public void run() {
		if (this.this$0.receiver == null) {
			try {
				this.this$0.receiver = new DxtReceiver(DxtWiFiManager.commandPort);
				this.this$0.receiver
						.addCardInfoListener((CardInfoListener) this.this$0);
				this.this$0.socket = this.this$0.receiver.getSocket();
				this.this$0.socket.setBroadcast(true);
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
		}
		if (this.this$0.receiver != null) {
			if (this.this$0.cardInfo == null) {
				DxtWiFiManager.housekeepCount += 1L;
				if (DxtWiFiManager.housekeepCount % 10L == 9L)
					this.this$0.searchDevice();
			} else {
				this.this$0.checkCommandQueue();
				this.this$0.checkDataTransfer();
				this.this$0.checkPacketTimeouts();
				this.this$0.checkFileStatus();
				this.this$0.requestStatus();
				if ((DxtWiFiManager.deviceType & 0x1) == 1 && this.this$0.wifiInfoSending)
					this.this$0.requestWifiInfo();
				this.this$0.checkDataBlocks();
				if (DxtWiFiManager.dataSending.get()) {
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
