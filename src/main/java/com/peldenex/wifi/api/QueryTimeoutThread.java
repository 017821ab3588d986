package com.peldenex.wifi.api;

import android.os.Message;

import java.util.concurrent.TimeUnit;

class QueryTimeoutThread extends Thread {
	final DxtWiFiManager this$0;

	QueryTimeoutThread(DxtWiFiManager manager) {
		this.this$0 = manager;
	}

	public void run() {
		this.this$0.queryTimeoutEnabled = true;
		for (;;) {
			DxtWiFiManager.lock.lock();
			try {
				DxtWiFiManager.queryCondition.await(5000L,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			DxtWiFiManager.lock.unlock();
			if ((this.this$0.queryQueue.size() > 0)
					&& (this.this$0.queryTimeoutEnabled)) {
				DXTdebug.debug_brian("Query State Machine Timeout!!");
				Message message = this.this$0.stateTimeoutHandler
						.obtainMessage(1);
				this.this$0.stateTimeoutHandler.sendMessage(message);
				continue;
			}
			if (this.this$0.queryQueue.size() <= 0) {
				return;
			}
			this.this$0.queryTimeoutEnabled = true;
		}
	}
}
