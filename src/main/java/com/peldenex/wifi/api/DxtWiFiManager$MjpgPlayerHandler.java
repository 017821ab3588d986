package com.peldenex.wifi.api;

import android.os.Handler;
import android.os.Message;

class DxtWiFiManager$MjpgPlayerHandler extends Handler {
	DxtWiFiManager$MjpgPlayerHandler() {
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			DxtWiFiManager$MjpgPlayInfo playInfo = (DxtWiFiManager$MjpgPlayInfo) msg.obj;
			DxtWiFiManager.startMjpgPlay(DxtWiFiManager.instance, playInfo);
			break;
		}
	}
}
