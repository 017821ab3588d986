/*
 * Decides whether an AVI on the card can be streamed as MJPEG. It gives the manager a new
 * aviParser and feeds it a growing prefix of the file. Each round reads the extra sectors the
 * parser asks for, until the parser needs no more data. Every video file listener then hears true
 * if the parser reports MJPEG, and false otherwise or after any exception.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.AviParser;

class AviStreamabilityThread extends Thread {
	final DxtWiFiManager manager;
	final FsDirectoryEntry entry;

	AviStreamabilityThread(DxtWiFiManager manager,
			FsDirectoryEntry entry) {
		this.manager = manager;
		this.entry = entry;
	}

	public void run() {
		DxtWiFiManager.abortRequested.set(false);
		try {
			int blocks = (int) Math.ceil((float) this.entry.getFile()
					.getLength() / 512.0);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			this.manager.aviParser = new AviParser();
			// The first read is 10 sectors with alternateSource, else 64, and never more than the
			// file has.
			int readBlocks = Math.min(blocks,
					this.manager.cardInfo.alternateSource != null ? 10 : 64);
			int frameOffset = 0;
			while (blocks > 0) {
				int bytesToRead = 512 * readBlocks;
				ByteBuffer data = ByteBuffer.allocate(bytesToRead);
				this.entry.getFile().read(frameOffset, data);
				((Buffer) data).rewind();
				os.write(data.array());
				byte[] buffer = os.toByteArray();
				// The whole prefix read so far is parsed again each round, not only the new
				// sectors.
				this.manager.aviParser.parseAvi(buffer, false);
				if (!this.manager.aviParser.needsMoreData) {
					this.manager.aviParser.isMjpeg();
					break;
				}
				this.manager.aviParser.needsMoreData = false;
				blocks -= readBlocks;
				frameOffset += bytesToRead;
				// The parser's request is rounded up to sectors, so 1000 bytes gives 2; a request
				// of 0 or less ends reading.
				readBlocks = (int) Math.ceil((float) this.manager.aviParser.requiredDataLength
						/ 512.0);
				if (readBlocks <= 0)
					break;
				readBlocks = Math.min(readBlocks, blocks);
			}
			os.close();
			if (this.manager.aviParser.isMjpeg()) {
				for (DxtWiFiManager.VideoFileListener videoListener : this.manager.videoFileListeners)
					videoListener.onStreamingModeCallback(entry, true);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DXTdebug.debug_http("DXT: It's not a streamable video");
		for (DxtWiFiManager.VideoFileListener videoListener : this.manager.videoFileListeners)
			videoListener.onStreamingModeCallback(entry, false);
	}
}
