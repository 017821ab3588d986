package com.peldenex.wifi.api;

import android.os.Handler;
import android.os.Message;

class DxtWiFiManager$WcvrStateMachineTimeoutHandler extends Handler {
	DxtWiFiManager$WcvrStateMachineTimeoutHandler() {
	}

	public void handleMessage(Message msg) {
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
