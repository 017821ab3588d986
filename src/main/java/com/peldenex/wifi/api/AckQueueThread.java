package com.peldenex.wifi.api;

import unnamed.DataAckPacket;

class AckQueueThread extends Thread {
	final DxtWiFiManager this$0;

	AckQueueThread(DxtWiFiManager manager) {
		this.this$0 = manager;
	}

	public void run() {
		while (true)
			synchronized (this.this$0.ackQueue) {
				while (this.this$0.ackQueue.size() > 0) {
					if (DxtWiFiManager.currentAck == null) {
						DxtWiFiManager.currentAck = (DataAckPacket) this.this$0.ackQueue
								.get(0);
						synchronized (DxtWiFiManager.ackLock) {
							DxtWiFiManager.ackLock.notify();
						}
					}
					this.this$0.ackQueue.remove(0);
				}
				try {
					this.this$0.ackQueue.wait();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

	}
}
