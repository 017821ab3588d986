package com.peldenex.wifi.api;

import android.os.Message;

import com.peldenex.wifi.protocol.ElemIdInfo;

import java.util.concurrent.TimeUnit;

class CommandTimeoutThread extends Thread {
	final DxtWiFiManager this$0;

	CommandTimeoutThread(DxtWiFiManager manager) {
		this.this$0 = manager;
	}

	public void run() {
		this.this$0.timeoutEnabled = true;
		for (;;) {
			int timeout = 1000;
			for (;;) {
				DxtWiFiManager.lock.lock();
				try {
					DxtWiFiManager.commandCondition.await(timeout,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				DxtWiFiManager.lock.unlock();
				// Keep waiting while a timeout is already being handled
				if (this.this$0.timeoutPending)
					continue;
				if ((this.this$0.commandQueue.size() > 0)
						&& (this.this$0.timeoutEnabled)) {
					DXTdebug.debug_JpegSize("Set State Machine Timeout!!");
					ElemIdInfo cmdInfo = (ElemIdInfo) this.this$0.commandQueue
							.get(0);
					int status = cmdInfo.getstatus();
					if ((status & 0x10) == 16) {
						Message message = this.this$0.stateTimeoutHandler
								.obtainMessage(2);
						this.this$0.stateTimeoutHandler.sendMessage(message);
						this.this$0.timeoutPending = false;
						break;
					}
					DXTdebug.debug_brian("timeout");
					Message message = this.this$0.stateTimeoutHandler
							.obtainMessage(0);
					this.this$0.stateTimeoutHandler.sendMessage(message);
					timeout = 2000;
					this.this$0.timeoutPending = true;
					continue;
				}
				if (this.this$0.commandQueue.size() > 0) {
					this.this$0.timeoutEnabled = true;
					break;
				}
				return;
			}
		}
	}
}
