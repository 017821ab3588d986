/*
 * Runs the manager's timeout callbacks on the main thread: message 0 is a command timeout, 1 a
 * query timeout and 2 a command retry.
 */
package com.peldenex.wifi.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class WcvrStateMachineTimeoutHandler extends Handler {
	WcvrStateMachineTimeoutHandler() {
		super(Looper.getMainLooper()); // the manager may be made on a thread with no looper
	}

	public void handleMessage(Message msg) {
		// Messages that arrive while no instance exists, and any other code, are dropped.
		if (DxtWiFiManager.instance != null)
			switch (msg.what) {
			case 0:
				DxtWiFiManager.instance.onCommandTimeout();
				break;
			case 1:
				DxtWiFiManager.instance.onQueryTimeout();
				break;
			case 2:
				DxtWiFiManager.instance.onCommandRetry();
				break;
			}
	}
}
