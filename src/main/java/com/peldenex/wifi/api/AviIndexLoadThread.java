/*
 * Finds and parses the idx1 index of an AVI on the card before MJPEG playback. It starts at the
 * first byte after the movi list recorded by the manager's aviParser and reads one chunk header at
 * a time. Each chunk that is not idx1 is skipped by its length plus its 8-byte header. When idx1
 * is found with all its bytes in the read, they go to parseIndex. dataSending stays true during
 * the search; then the play info goes to mjpgPlayerHandler with status 1 on success, or listeners
 * get status 0.
 */
package com.peldenex.wifi.api;

import android.os.Message;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.ConnectionListener;

class AviIndexLoadThread extends Thread {
	final DxtWiFiManager manager;
	final FsDirectoryEntry entry;
	final MjpgPlayInfo mjpgPlayInfo;

	AviIndexLoadThread(DxtWiFiManager manager,
			FsDirectoryEntry entry,
			MjpgPlayInfo mjpgPlayInfo) {
		this.manager = manager;
		this.entry = entry;
		this.mjpgPlayInfo = mjpgPlayInfo;
	}

	public void run() {
		try {
			DxtWiFiManager.dataSending.set(true);
			int blocks = (int) Math.ceil((float) this.entry.getFile()
					.getLength() / 512.0);
			// Movi list offset plus its 8-byte header plus its size: 2048 + 8 + 100000 gives
			// 102056, the first byte after the movi data.
			int moviOffSet = this.manager.aviParser.aviFile.moviList.offset + 8
					+ this.manager.aviParser.aviFile.moviList.size;
			int prefetchBlocks = 64;
			// With alternateSource the read is twice its blockCount in sectors, otherwise 64
			// sectors (32,768 bytes).
			if (this.manager.cardInfo.alternateSource != null)
				prefetchBlocks = 2 * this.manager.cardInfo.alternateSource.blockCount;
			DXTdebug.debug_Shun("offset: " + moviOffSet);
			int bytesToRead = prefetchBlocks;
			// Near the end of the file the read shrinks to the sectors that remain, rounded up;
			// bytesToRead counts sectors until it is multiplied by 512 below.
			if (prefetchBlocks * 512 + moviOffSet > this.entry.getFile().getLength())
				bytesToRead = (int) Math.ceil((float) (this.entry.getFile()
						.getLength() - moviOffSet) / 512.0);
			bytesToRead *= 512;
			DXTdebug.debug_Shun("offset: " + moviOffSet);
			// Walk the chunks after the movi list until the idx1 index chunk is found
			while (blocks > 0) {
				DXTdebug.debug_Shun("load bytesToRead: " + bytesToRead);
				// An abort stops this search only; the parser is kept for the next play.
				if (DxtWiFiManager.abortRequested.get()) {
					DxtWiFiManager.abortRequested.set(false);
					DxtWiFiManager.dataSending.set(false);
					return;
				}
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				FsFile file = this.entry.getFile();
				long readOffset = moviOffSet;
				// Up to bytesToRead bytes from readOffset, cut at the end of the file.
				ByteBuffer buff = ByteBuffer.allocate((int) Math.max(0, Math.min(bytesToRead, file.getLength() - readOffset)));
				file.read(readOffset, buff);
				os.write(buff.array());
				byte[] data = os.toByteArray();
				// Fewer than 8 bytes cannot hold a chunk id and length, so the search ends without
				// an index.
				if (data.length < 8) {
					os.close();
					break;
				}
				byte[] fourc = new byte[4];
				System.arraycopy(data, 0, fourc, 0, 4);
				String str = new String(fourc);
				// The chunk's length, little-endian, right after its four-byte id.
				int len = DxtWiFiManager.readLittleEndian(this.manager, data, 4, 4);
				// A negative length, or a chunk that would end past the file, ends the search.
				if (len < 0
						|| moviOffSet + 8L + len > this.entry.getFile()
								.getLength()) {
					os.close();
					break;
				}
				if (!str.equals("idx1")) {
					os.close();
					// Skipping adds the 8-byte header: a chunk of length 24 at 102056 moves the
					// offset to 102088.
					len += 8;
					moviOffSet += len;
					DXTdebug.debug_Shun("2. offset: " + moviOffSet);
					DXTdebug.debug_Shun("2. total Len: "
							+ blocks * 512);
					// The next read is cut at the file's end; from here on the count is already in
					// bytes.
					if (moviOffSet + bytesToRead > this.entry.getFile()
							.getLength())
						bytesToRead = (int) (this.entry.getFile()
								.getLength() - moviOffSet);
					continue;
				}
				// For idx1 the size needed is its length plus its header. If this read already
				// holds all of it, it is parsed with chunkOffset at the chunk's header. Otherwise
				// the loop reads again from the same offset with this larger size.
				bytesToRead = len + 8;
				if (bytesToRead <= data.length) {
					this.manager.aviParser.aviFile.indexTable.chunkOffset = readOffset;
					this.manager.aviParser.aviFile.indexTable.chunkSize = len;
					this.manager.aviParser.parseIndex(data);
					break;
				}
				os.close();
			}
			DxtWiFiManager.dataSending.set(false);
			// Only isParsed decides the outcome, so a break for a short or bad chunk reports
			// status 0.
			if (this.manager.aviParser.aviFile.indexTable.isParsed()) {
				Message message = this.manager.mjpgPlayerHandler.obtainMessage(0,
						this.mjpgPlayInfo);
				this.manager.mjpgPlayerHandler.sendMessage(message);
				for (ConnectionListener l : this.manager.connectionListeners) {
					l.onMjpegPlayStatus(1, null);
				}
				return;
			}
			for (ConnectionListener l : this.manager.connectionListeners) {
				l.onMjpegPlayStatus(0, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed read ends the search as an index not found does.
			DxtWiFiManager.dataSending.set(false);
			for (ConnectionListener l : this.manager.connectionListeners) {
				l.onMjpegPlayStatus(0, null);
			}
		}
	}
}
