/*
 * Drains the manager's blockQueue forever, in arrival order and under its monitor, passing each
 * live-view piece to handleBlockPacket, then waits until handle(DataBlockPacket) notifies. While
 * awaitingStatus is set, a piece whose high status equals expectedStatus first clears the flag and
 * sends an acknowledgement.
 */
package com.peldenex.wifi.api;

import unnamed.DataBlockPacket;

class BlockQueueThread extends Thread {
	final DxtWiFiManager manager;

	BlockQueueThread(DxtWiFiManager manager) {
		this.manager = manager;
	}

	public void run() {
		while (true)
			synchronized (this.manager.blockQueue) {
				while (this.manager.blockQueue.size() > 0) {
					DataBlockPacket packet = this.manager.blockQueue
							.get(0);
					this.manager.blockQueue.remove(0);
					if (this.manager.awaitingStatus
							&& (packet.getStatusHigh() == this.manager.expectedStatus)) {
						this.manager.awaitingStatus = false;
						DxtWiFiManager.sendAckRequest(this.manager, true, 4);
					}
					DxtWiFiManager.handleBlockPacket(this.manager, packet);
				}
				try {
					this.manager.blockQueue.wait();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

	}
}
