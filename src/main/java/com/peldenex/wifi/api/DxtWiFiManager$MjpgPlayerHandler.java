package com.peldenex.wifi.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DxtWiFiManager$MjpgPlayerHandler extends Handler {
	DxtWiFiManager$MjpgPlayerHandler() {
		super(Looper.getMainLooper()); // the manager may be made on a thread with no looper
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
