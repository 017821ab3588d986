package com.peldenex.wifi.api;

/**
 * One AVI chunk or index record; len is the chunk's data length in bytes. offset is a file position
 * for the first movi chunk and for audio index entries, and movi-relative (as idx1 gives it) for
 * video index entries.
 */
public class MjpegPlayIndex {
	public boolean isVideo;
	public int offset;
	public int len;

	public MjpegPlayIndex(boolean isVideo, int offset, int len) {
		this.isVideo = isVideo;
		this.offset = offset;
		this.len = len;
	}

	@Override
	public String toString() {
		return (isVideo ? "video" : "audio") + " offset:" + offset + " len:" + len;
	}
}
