package com.peldenex.wifi.api;

import android.graphics.Bitmap;

/**
 * One frame for display. type is the resolution code: 4 = 1920x1080, 3 = 1440x1080,
 * 2 = 1280x720, 1 = 848x480, 0 = other. idx is the live-view transfer id or the frame number.
 */
public class MjpegInfo {
	private Bitmap bmp;
	private int type;
	private int idx;

	public MjpegInfo(Bitmap bmp, int type) {
		this.bmp = bmp;
		this.type = type;
	}

	public MjpegInfo(Bitmap bmp, int type, int idx) {
		this.bmp = bmp;
		this.type = type;
		this.idx = idx;
	}

	public Bitmap getBmp() {
		return bmp;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public int getIdx() {
		return idx;
	}
}
