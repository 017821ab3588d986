/*
 * Runs forever as the consumer of the manager's ackQueue. Under the queue's monitor it drains
 * every entry, and it makes the head the shared currentAck, waking one ackLock waiter, only while
 * none is set. It then waits on the queue until handle(DataAckPacket) adds an entry and notifies.
 */
package com.peldenex.wifi.api;

class AckQueueThread extends Thread {
	final DxtWiFiManager manager;

	AckQueueThread(DxtWiFiManager manager) {
		this.manager = manager;
	}

	public void run() {
		while (true)
			synchronized (this.manager.ackQueue) {
				while (this.manager.ackQueue.size() > 0) {
					if (DxtWiFiManager.currentAck == null) {
						DxtWiFiManager.currentAck = this.manager.ackQueue
								.get(0);
						synchronized (DxtWiFiManager.ackLock) {
							DxtWiFiManager.ackLock.notify();
						}
					}
					this.manager.ackQueue.remove(0);
				}
				try {
					this.manager.ackQueue.wait();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

	}
}
