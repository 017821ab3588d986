package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import unnamed.AviParser;

class AviStreamabilityThread extends Thread {
	final DxtWiFiManager this$0;
	final FsDirectoryEntry val$entry;

	AviStreamabilityThread(DxtWiFiManager manager,
			FsDirectoryEntry entry) {
		this.this$0 = manager;
		this.val$entry = entry;
	}

	public void run() {
		DxtWiFiManager.abortRequested.set(false);
		try {
			int blocks = (int) Math.ceil((float) this.val$entry.getFile()
					.getLength() / 512.0);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			this.this$0.aviParser = new AviParser();
			int readBlocks = Math.min(blocks,
					this.this$0.cardInfo.alternateSource != null ? 10 : 64);
			int frameOffset = 0;
			while (blocks > 0) {
				int bytesToRead = 512 * readBlocks;
				ByteBuffer data = ByteBuffer.allocate(bytesToRead);
				this.val$entry.getFile().read(frameOffset, data);
				((Buffer) data).rewind();
				os.write(data.array());
				byte[] buffer = os.toByteArray();
				this.this$0.aviParser.parseAvi(buffer, false);
				if (!this.this$0.aviParser.needsMoreData) {
					this.this$0.aviParser.isMjpeg();
					break;
				}
				this.this$0.aviParser.needsMoreData = false;
				blocks -= readBlocks;
				frameOffset += bytesToRead;
				readBlocks = (int) Math.ceil((float) this.this$0.aviParser.requiredDataLength
						/ 512.0);
				if (readBlocks <= 0)
					break;
				readBlocks = Math.min(readBlocks, blocks);
			}
			os.close();
			if (this.this$0.aviParser.isMjpeg()) {
				for (DxtWiFiManager.VideoFileListener videoListener : (ArrayList<DxtWiFiManager.VideoFileListener>) this.this$0.videoFileListeners)
					videoListener.onStreamingModeCallback(val$entry, true);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DXTdebug.debug_http("DXT: It's not a streamable video");
		for (DxtWiFiManager.VideoFileListener videoListener : (ArrayList<DxtWiFiManager.VideoFileListener>) this.this$0.videoFileListeners)
			videoListener.onStreamingModeCallback(val$entry, false);
	}
}
