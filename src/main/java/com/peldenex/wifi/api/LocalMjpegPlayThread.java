package com.peldenex.wifi.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.ConnectionListener;

class LocalMjpegPlayThread extends Thread {
	final DxtWiFiManager this$0;
	final int val$playStartFrame;
	final File val$file;
	final int val$skipFrame;

	LocalMjpegPlayThread(DxtWiFiManager manager,
			int playStartFrame, File file, int skipFrame) {
		this.this$0 = manager;
		this.val$playStartFrame = playStartFrame;
		this.val$file = file;
		this.val$skipFrame = skipFrame;
	}

	public void run() {
		this.this$0.mjpegPlaying = true;
		int idx = this.val$playStartFrame;
		if (!this.this$0.aviParser.aviFile.indexTable.isParsed()) {
			DXTdebug.debug_Shun("tableInfo false");
			this.this$0.mjpegPlaying = false;
			return;
		}
		MjpegPlayIndex frame = null;
		Bitmap bm = null;
		while (this.this$0.mjpegPlaying) {
			if (this.this$0.mjpegStopRequested) {
				this.this$0.mjpegPlaying = false;
				DXTdebug.debug_brian("exit mjpegStopRequested");
				break;
			}
			if (idx < this.this$0.aviParser.aviFile.hdrlList.mainHeader.totalFrames) {
				MjpegPlayIndex currentFrame = (MjpegPlayIndex) this.this$0.aviParser.aviFile.indexTable.videoIndex.get(idx);
				// Skip empty index entries one at a time through the end check above, so empty
				// entries at the end end the playback
				if (currentFrame.len == 0) {
					idx += 1;
					continue;
				}
				boolean sameFrame = (frame != null)
						&& (frame.offset == currentFrame.offset);
				try {
					DXTdebug.debug_Shun("Frame:" + currentFrame);
					if (!sameFrame) {
						int foff = currentFrame.offset
								+ this.this$0.aviParser.aviFile.moviList.offset
								+ 8 + 8;
						int bufferLen = (int) Math.ceil((float) currentFrame.len / 512.0) * 512;
						byte[] buffer = new byte[bufferLen];
						FileInputStream is = new FileInputStream(this.val$file);
						is.skip(foff);
						is.read(buffer);
						is.close();
						BitmapFactory.Options op = new BitmapFactory.Options();
						op.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(buffer, 0, buffer.length,
								op);
						int scaleFloat = 1;
						if (((op.outWidth == 1920) && (op.outHeight == 1080))
								|| ((op.outWidth == 1440) && (op.outHeight == 1080)))
							scaleFloat = 4;
						else if (((op.outWidth == 1280) && (op.outHeight == 720))
								|| ((op.outWidth == 848) && (op.outHeight == 480))
								|| ((op.outWidth == 640) && (op.outHeight == 480)))
							scaleFloat = 1;
						op.inJustDecodeBounds = false;
						op.inSampleSize = scaleFloat;
						bm = BitmapFactory.decodeByteArray(buffer, 0,
								buffer.length, op);
					}
					MjpegPreviewInfo previewInfo = new MjpegPreviewInfo(bm, idx);
					if (!this.this$0.seekRequested) {
						DXTdebug.debug_Shun("new bmp, idx:" + idx);
						for (ConnectionListener l : this.this$0.connectionListeners) {
							l.onMjpegPlayStatus(2, previewInfo);
						}
					}
					if (this.this$0.seekRequested) {
						this.this$0.seekRequested = false;
						idx = this.this$0.seekFrame;
					} else {
						idx += this.val$skipFrame;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				frame = currentFrame;
			} else {
				this.this$0.mjpegPlaying = false;
				for (ConnectionListener l : this.this$0.connectionListeners) {
					l.onMjpegPlayStatus(3, null);
				}
				DXTdebug.debug_brian("exit frame");
			}
		}
		DXTdebug.debug_brian("exit playLocalMjpeg");
	}
}
