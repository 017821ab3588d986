/*
 * Holds the directory entry and start frame that MjpegPlayThread reads when playback begins.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

class MjpgPlayInfo {
	final DxtWiFiManager manager;
	FsDirectoryEntry entry;
	int playStartFrame;

	public MjpgPlayInfo(final DxtWiFiManager manager,
			FsDirectoryEntry entry, int startFrame,
			int playTime, int skipFrame, boolean stopbyuser) {
		this.manager = manager;
		this.entry = entry;
		this.playStartFrame = startFrame;
	}
}
