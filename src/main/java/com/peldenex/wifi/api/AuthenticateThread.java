/*
 * Sends one login on its own thread: the username and password go into an AuthenticatePacket, and
 * the manager's sendPacket delivers it to the camera's address.
 */
package com.peldenex.wifi.api;

import unnamed.AuthenticatePacket;

class AuthenticateThread extends Thread {
	final DxtWiFiManager manager;
	final String username;
	final String password;

	AuthenticateThread(DxtWiFiManager manager, String username,
			String password) {
		this.manager = manager;
		this.username = username;
		this.password = password;
	}

	public void run() {
		AuthenticatePacket packet = new AuthenticatePacket(this.username,
				this.password);
		this.manager.sendPacket(packet);
	}
}
