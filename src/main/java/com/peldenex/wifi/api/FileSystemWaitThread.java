package com.peldenex.wifi.api;


import unnamed.DeviceListener;

class FileSystemWaitThread extends Thread {
	final DxtWiFiManager this$0;

	FileSystemWaitThread(DxtWiFiManager manager) {
		this.this$0 = manager;
	}

	public void run() {
		int cnt;
		if (this.this$0.cardInfo.fileSystem == null) {
			this.this$0.requestCardInfo();
			for (cnt = 1200; ((this.this$0.cardInfo == null) || (this.this$0.cardInfo.fileSystem == null))
					&& (--cnt > 0);) {
				try {
					sleep(100L);
				} catch (Exception ex) {
					DXTdebug.debug_exception(ex.getMessage());
					ex.printStackTrace();
				}
			}
			if ((this.this$0.cardInfo != null) && (this.this$0.cardInfo.fileSystem != null))
				return;
			for (DeviceListener l : this.this$0.deviceListeners) {
				l.onDeviceError(102, "unformated SD card");
			}
		}
	}
}
