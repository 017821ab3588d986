/*
 * Fires timeouts for the command at the head of the manager's commandQueue. Each round waits on
 * commandCondition, which handle(DvStatusPacket) signals. After any wake, signalled or timed out,
 * it posts to stateTimeoutHandler while commands are queued. It returns once the queue is empty,
 * so sendHeadCommand starts a new one when none is alive.
 */
package com.peldenex.wifi.api;

import android.os.Message;

import com.peldenex.wifi.protocol.ElemIdInfo;

import java.util.concurrent.TimeUnit;

class CommandTimeoutThread extends Thread {
	final DxtWiFiManager manager;

	CommandTimeoutThread(DxtWiFiManager manager) {
		this.manager = manager;
	}

	public void run() {
		this.manager.timeoutEnabled = true;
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
				if (this.manager.timeoutPending)
					continue;
				if ((this.manager.commandQueue.size() > 0)
						&& (this.manager.timeoutEnabled)) {
					DXTdebug.debug_JpegSize("Set State Machine Timeout!!");
					ElemIdInfo cmdInfo = this.manager.commandQueue
							.get(0);
					int status = cmdInfo.getstatus();
					// A head command with status bit 0x10 posts message 2 instead and restarts the
					// one-second wait.
					if ((status & 0x10) == 16) {
						Message message = this.manager.stateTimeoutHandler
								.obtainMessage(2);
						this.manager.stateTimeoutHandler.sendMessage(message);
						this.manager.timeoutPending = false;
						break;
					}
					DXTdebug.debug_brian("timeout");
					Message message = this.manager.stateTimeoutHandler
							.obtainMessage(0);
					this.manager.stateTimeoutHandler.sendMessage(message);
					// After message 0 the wait grows to 2000 ms, and rounds are skipped while
					// timeoutPending stays set, until onCommandTimeout clears it.
					timeout = 2000;
					this.manager.timeoutPending = true;
					continue;
				}
				if (this.manager.commandQueue.size() > 0) {
					this.manager.timeoutEnabled = true;
					break;
				}
				return;
			}
		}
	}
}
