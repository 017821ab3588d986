package com.peldenex.wifi.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MjpgPlayerHandler extends Handler {
	MjpgPlayerHandler() {
		super(Looper.getMainLooper()); // the manager may be made on a thread with no looper
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			MjpgPlayInfo playInfo = (MjpgPlayInfo) msg.obj;
			DxtWiFiManager.startMjpgPlay(DxtWiFiManager.instance, playInfo);
			break;
		}
	}
}
