package com.peldenex.wifi.api;

import android.os.Message;

class MjpegRestartThread extends Thread {
	final DxtWiFiManager this$0;
	final MjpgPlayInfo val$mjpgPlayInfo;

	MjpegRestartThread(DxtWiFiManager manager,
			MjpgPlayInfo mjpgPlayInfo) {
		this.this$0 = manager;
		this.val$mjpgPlayInfo = mjpgPlayInfo;
	}

	public void run() {
		// Wait for a pending user stop to clear, forcing it off after 30 polls
		int cnt = 30;
		while (true) {
			try {
				sleep(50L);
				if (!this.this$0.mjpegStopRequested) {
					Thread.sleep(10L);
					break;
				}
				int remaining = cnt;
				cnt = remaining - 1;
				if (remaining == 0) {
					this.this$0.mjpegStopRequested = false;
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Message message = this.this$0.mjpgPlayerHandler.obtainMessage(0,
				this.val$mjpgPlayInfo);
		this.this$0.mjpgPlayerHandler.sendMessage(message);
	}
}
