/*
 * Plays an MJPEG AVI from a local file, starting at playStartFrame. Each indexed frame is read
 * through a fresh stream and decoded to a bitmap, with status 2 reported per frame and status 3 at
 * the end. The manager's mjpegPlaying, mjpegStopRequested, seekRequested and seekFrame are shared
 * with this loop and can stop or redirect it between frames.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.ConnectionListener;

class LocalMjpegPlayThread extends Thread {
	final DxtWiFiManager manager;
	final int playStartFrame;
	final File file;
	/**
	 * Frames to advance after each frame. With 0 the same frame repeats until a stop or a seek.
	 */
	final int skipFrame;

	LocalMjpegPlayThread(DxtWiFiManager manager,
			int playStartFrame, File file, int skipFrame) {
		this.manager = manager;
		this.playStartFrame = playStartFrame;
		this.file = file;
		this.skipFrame = skipFrame;
	}

	public void run() {
		this.manager.mjpegPlaying = true;
		int idx = this.playStartFrame;
		if (!this.manager.aviParser.aviFile.indexTable.isParsed()) {
			DXTdebug.debug_Shun("tableInfo false");
			this.manager.mjpegPlaying = false;
			return;
		}
		MjpegPlayIndex frame = null;
		Bitmap bm = null;
		while (this.manager.mjpegPlaying) {
			// The stop flag is left set here, unlike in MjpegPlayThread, so MjpegRestartThread
			// waits for it or forces it off.
			if (this.manager.mjpegStopRequested) {
				this.manager.mjpegPlaying = false;
				DXTdebug.debug_brian("exit mjpegStopRequested");
				break;
			}
			if (idx < this.manager.aviParser.aviFile.hdrlList.mainHeader.totalFrames) {
				MjpegPlayIndex currentFrame = (MjpegPlayIndex) this.manager.aviParser.aviFile.indexTable.videoIndex.get(idx);
				// Skip empty index entries one at a time through the end check above, so empty
				// entries at the end end the playback
				if (currentFrame.len == 0) {
					idx += 1;
					continue;
				}
				// A frame at the same offset as the previous one reuses the last bitmap without
				// reading the file.
				boolean sameFrame = (frame != null)
						&& (frame.offset == currentFrame.offset);
				try {
					DXTdebug.debug_Shun("Frame:" + currentFrame);
					if (!sameFrame) {
						// File position = index offset + movi list offset + 16. For example,
						// offset 4 with a movi offset of 2048 reads from 2068.
						int foff = currentFrame.offset
								+ this.manager.aviParser.aviFile.moviList.offset
								+ 8 + 8;
						// Rounded up to whole 512-byte sectors, so a len of 1000 gives a 1024-byte
						// buffer.
						int bufferLen = (int) Math.ceil((float) currentFrame.len / 512.0) * 512;
						byte[] buffer = new byte[bufferLen];
						FileInputStream is = new FileInputStream(this.file);
						is.skip(foff);
						is.read(buffer);
						is.close();
						BitmapFactory.Options op = new BitmapFactory.Options();
						op.inJustDecodeBounds = true;
						// This first pass reads only the image size, which picks the sample size.
						BitmapFactory.decodeByteArray(buffer, 0, buffer.length,
								op);
						int sampleSize = 1;
						// 1080-line frames decode at a quarter of their width and height; any
						// other size decodes in full.
						if (((op.outWidth == 1920) && (op.outHeight == 1080))
								|| ((op.outWidth == 1440) && (op.outHeight == 1080)))
							sampleSize = 4;
						else if (((op.outWidth == 1280) && (op.outHeight == 720))
								|| ((op.outWidth == 848) && (op.outHeight == 480))
								|| ((op.outWidth == 640) && (op.outHeight == 480)))
							sampleSize = 1;
						op.inJustDecodeBounds = false;
						op.inSampleSize = sampleSize;
						bm = BitmapFactory.decodeByteArray(buffer, 0,
								buffer.length, op);
					}
					MjpegPreviewInfo previewInfo = new MjpegPreviewInfo(bm, idx);
					// While a seek is pending, the frame is decoded but not reported.
					if (!this.manager.seekRequested) {
						DXTdebug.debug_Shun("new bmp, idx:" + idx);
						for (ConnectionListener l : this.manager.connectionListeners) {
							l.onMjpegPlayStatus(2, previewInfo);
						}
					}
					if (this.manager.seekRequested) {
						this.manager.seekRequested = false;
						idx = this.manager.seekFrame;
					} else {
						idx += this.skipFrame;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// This is set even after a read failure. The next pass then sees the same offset,
				// skips the read and reports the older bitmap.
				frame = currentFrame;
			} else {
				// Past the last frame, clearing mjpegPlaying ends the loop after one status 3.
				this.manager.mjpegPlaying = false;
				for (ConnectionListener l : this.manager.connectionListeners) {
					l.onMjpegPlayStatus(3, null);
				}
				DXTdebug.debug_brian("exit frame");
			}
		}
		DXTdebug.debug_brian("exit playLocalMjpeg");
	}
}
