/*
 * Raises a query timeout whenever the manager's query queue stays non-empty through a 5-second
 * wait on the shared queryCondition. Each timeout posts message 1 to stateTimeoutHandler. The
 * thread exits once the queue is found empty.
 */
package com.peldenex.wifi.api;

import android.os.Message;

import java.util.concurrent.TimeUnit;

class QueryTimeoutThread extends Thread {
	final DxtWiFiManager manager;

	QueryTimeoutThread(DxtWiFiManager manager) {
		this.manager = manager;
	}

	public void run() {
		this.manager.queryTimeoutEnabled = true;
		// If another thread clears queryTimeoutEnabled during a wait, that round posts nothing and
		// the flag is set again for the next 5 s.
		for (;;) {
			DxtWiFiManager.lock.lock();
			try {
				DxtWiFiManager.queryCondition.await(5000L,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			DxtWiFiManager.lock.unlock();
			if ((this.manager.queryQueue.size() > 0)
					&& (this.manager.queryTimeoutEnabled)) {
				DXTdebug.debug_brian("Query State Machine Timeout!!");
				Message message = this.manager.stateTimeoutHandler
						.obtainMessage(1);
				this.manager.stateTimeoutHandler.sendMessage(message);
				continue;
			}
			if (this.manager.queryQueue.size() <= 0) {
				return;
			}
			this.manager.queryTimeoutEnabled = true;
		}
	}
}
