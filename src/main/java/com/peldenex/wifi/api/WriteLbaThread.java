package com.peldenex.wifi.api;

import unnamed.WriteLbaPacket;

class WriteLbaThread extends Thread {
	final DxtWiFiManager this$0;
	final int val$offset;

	WriteLbaThread(DxtWiFiManager manager, int offset) {
		this.this$0 = manager;
		this.val$offset = offset;
	}

	public void run() {
		WriteLbaPacket packet = new WriteLbaPacket();
		packet.setLba(this.val$offset);
		this.this$0.sendPacket(packet);
	}
}
