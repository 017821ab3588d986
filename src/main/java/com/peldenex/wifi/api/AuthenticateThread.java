package com.peldenex.wifi.api;

import unnamed.AuthenticatePacket;

class AuthenticateThread extends Thread {
	final DxtWiFiManager this$0;
	final String val$username;
	final String val$password;

	AuthenticateThread(DxtWiFiManager manager, String username,
			String password) {
		this.this$0 = manager;
		this.val$username = username;
		this.val$password = password;
	}

	public void run() {
		AuthenticatePacket packet = new AuthenticatePacket(this.val$username,
				this.val$password);
		this.this$0.sendPacket(packet);
	}
}
