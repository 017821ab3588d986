/*
 * Waits, after asking for card info, for the card's file system to appear, and reports error 102
 * to every device listener if it never does.
 */
package com.peldenex.wifi.api;


import unnamed.DeviceListener;

class FileSystemWaitThread extends Thread {
	final DxtWiFiManager manager;

	FileSystemWaitThread(DxtWiFiManager manager) {
		this.manager = manager;
	}

	public void run() {
		int cnt;
		if (this.manager.cardInfo.fileSystem == null) {
			this.manager.requestCardInfo();
			// Sleeps 100 ms up to 1199 times, about 120 s; a null cardInfo keeps the wait going
			// rather than ending it.
			for (cnt = 1200; ((this.manager.cardInfo == null) || (this.manager.cardInfo.fileSystem == null))
					&& (--cnt > 0);) {
				try {
					sleep(100L);
				} catch (Exception ex) {
					DXTdebug.debug_exception(ex.getMessage());
					ex.printStackTrace();
				}
			}
			if ((this.manager.cardInfo != null) && (this.manager.cardInfo.fileSystem != null))
				return;
			for (DeviceListener l : this.manager.deviceListeners) {
				l.onDeviceError(102, "unformated SD card");
			}
		}
	}
}
