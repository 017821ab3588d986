package com.peldenex.wifi.api;

import unnamed.DataBlockPacket;

class BlockQueueThread extends Thread {
	final DxtWiFiManager this$0;

	BlockQueueThread(DxtWiFiManager manager) {
		this.this$0 = manager;
	}

	public void run() {
		while (true)
			synchronized (this.this$0.blockQueue) {
				while (this.this$0.blockQueue.size() > 0) {
					DataBlockPacket packet = (DataBlockPacket) this.this$0.blockQueue
							.get(0);
					this.this$0.blockQueue.remove(0);
					if (this.this$0.awaitingStatus
							&& (packet.getStatusHigh() == this.this$0.expectedStatus)) {
						this.this$0.awaitingStatus = false;
						DxtWiFiManager.sendAckRequest(this.this$0, true, 4);
					}
					DxtWiFiManager.handleBlockPacket(this.this$0, packet);
				}
				try {
					this.this$0.blockQueue.wait();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

	}
}
