package com.peldenex.wifi.api;

import java.util.ArrayList;

import unnamed.DxtWiFiListener;

class DxtWiFiManager$6 extends Thread {
	final DxtWiFiManager this$0;

	DxtWiFiManager$6(DxtWiFiManager manager) {
		this.this$0 = manager;
	}

	public void run() {
		int cnt;
		if (this.this$0.device.fileSystem == null) {
			this.this$0.requestCardInfo();
			for (cnt = 1200; ((this.this$0.device == null) || (this.this$0.device.fileSystem == null))
					&& (--cnt > 0);) {
				try {
					sleep(100L);
				} catch (Exception ex) {
					DXTdebug.debug_exception(ex.getMessage());
					ex.printStackTrace();
				}
			}
			if ((this.this$0.device != null) && (this.this$0.device.fileSystem != null))
				return;
			for (DxtWiFiListener l : (ArrayList<DxtWiFiListener>) this.this$0.listeners) {
				l.onDeviceError(102, "unformated SD card");
			}
		}
	}
}
