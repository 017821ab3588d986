package com.peldenex.wifi.api;

import android.graphics.Bitmap;

/**
 * One decoded frame of a recorded MJPEG file with its frame number.
 */
public class MjpegPreviewInfo {
	private Bitmap bmp;
	private int index;

	public MjpegPreviewInfo(Bitmap bmp, int index) {
		this.bmp = bmp;
		this.index = index;
	}

	public Bitmap getBmp() {
		return bmp;
	}

	public int getIndex() {
		return index;
	}
}
