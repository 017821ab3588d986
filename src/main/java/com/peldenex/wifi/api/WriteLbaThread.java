/*
 * Sends one WriteLbaPacket, carrying the given offset as its LBA, through the manager on its own
 * thread.
 */
package com.peldenex.wifi.api;

import unnamed.WriteLbaPacket;

class WriteLbaThread extends Thread {
	final DxtWiFiManager manager;
	final int offset;

	WriteLbaThread(DxtWiFiManager manager, int offset) {
		this.manager = manager;
		this.offset = offset;
	}

	public void run() {
		WriteLbaPacket packet = new WriteLbaPacket();
		packet.setLba(this.offset);
		this.manager.sendPacket(packet);
	}
}
