/*
 * Waits for a pending MJPEG stop to clear, then posts the play info to the manager's player
 * handler as message 0, which starts playback.
 */
package com.peldenex.wifi.api;

import android.os.Message;

class MjpegRestartThread extends Thread {
	final DxtWiFiManager manager;
	final MjpgPlayInfo mjpgPlayInfo;

	MjpegRestartThread(DxtWiFiManager manager,
			MjpgPlayInfo mjpgPlayInfo) {
		this.manager = manager;
		this.mjpgPlayInfo = mjpgPlayInfo;
	}

	public void run() {
		// Wait for a pending user stop to clear, forcing it off after 30 polls
		int cnt = 30;
		while (true) {
			try {
				sleep(50L);
				if (!this.manager.mjpegStopRequested) {
					Thread.sleep(10L);
					break;
				}
				// Checked 31 times, about 1.5 s of 50 ms sleeps, before it clears the flag itself.
				if (cnt-- == 0) {
					this.manager.mjpegStopRequested = false;
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Message message = this.manager.mjpgPlayerHandler.obtainMessage(0,
				this.mjpgPlayInfo);
		this.manager.mjpgPlayerHandler.sendMessage(message);
	}
}
