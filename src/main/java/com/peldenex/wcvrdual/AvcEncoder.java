/*
 * Wraps a hardware H.264 encoder that the constructor configures and starts for 320x240 planar
 * YUV420 frames at 15 fps and 125000 bit/s, with a key frame every 5 s. Each offerEncoder call
 * feeds one raw frame, then drains whatever output is ready without waiting. The first output
 * buffer is taken as the stream's parameter sets and split into the sps and pps fields instead of
 * being returned. close stops and releases the codec, after which the object cannot encode.
 */
package com.peldenex.wcvrdual;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AvcEncoder {

	private MediaCodec mediaCodec;
	private byte[] sps;
	private byte[] pps;

	/**
	 * A missing AVC encoder is rethrown as IllegalStateException, so construction never leaves
	 * mediaCodec null.
	 */
	public AvcEncoder() {

		try {
			mediaCodec = MediaCodec.createEncoderByType("video/avc");
		} catch (IOException e) {
			throw new IllegalStateException("no AVC encoder", e);
		}

		MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc",
				320,240);
		int bRate = 125000;
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bRate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

		mediaCodec.configure(mediaFormat, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
		mediaCodec.start();
	}

	public void close() throws IOException {
		mediaCodec.stop();
		mediaCodec.release();
	}

	/**
	 * Returns the frames this call drains from the encoder, each with its start code replaced by
	 * its length (empty while none is ready), or null when encoding failed.
	 */
	public byte[] offerEncoder(byte[] input) {
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		try {
			// A timeout of -1 blocks until an input buffer is free; input should be one full
			// 320x240 planar YUV420 frame, 320*240*1.5 = 115200 bytes, and every frame is queued
			// with presentation time 0.
			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(input);
				mediaCodec.queueInputBuffer(inputBufferIndex, 0,
						input.length, 0, 0);
			}

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// Timeout 0 only polls, so the loop below collects the buffers already finished and
			// stops at the first negative index, including status codes such as format or buffer
			// changes.
			int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,
					0);
			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				byte[] outData = new byte[bufferInfo.size];
				outputBuffer.get(outData);
				if ((sps == null) || (pps == null)) {
					ByteBuffer bb = ByteBuffer.wrap(outData);
					if (bb.getInt() == 0x00000001) {
						System.out.println("parsing sps/pps");
					} else {
						System.out.println("something is amiss?");
					}
					// skip ahead to the next start code
					while (!(bb.get() == 0x00 && bb.get() == 0x00
							&& bb.get() == 0x00 && bb.get() == 0x01)) {
						;
					}
					// The loop leaves the position just past the second start code, so sps runs
					// from byte 4 to four bytes before it. For a 30-byte buffer whose second start
					// code fills bytes 14 to 17, ppsIndex is 18, sps holds bytes 4 to 13 (10
					// bytes) and pps holds bytes 18 to 29.
					int ppsIndex = bb.position();
					sps = new byte[ppsIndex - 8];
					System.arraycopy(outData, 4, sps, 0, sps.length);
					pps = new byte[outData.length - ppsIndex];
					System.arraycopy(outData, ppsIndex, pps, 0, pps.length);
				} else {
					ByteBuffer bb = ByteBuffer.wrap(outData);
					// This overwrites the first four bytes in place as a big-endian length; a
					// 1000-byte buffer gets 996, the size of the data after those four bytes.
					bb.putInt(bufferInfo.size - 4);
					encoded.write(outData, 0, outData.length);
				}
				mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,
						0);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
		return encoded.toByteArray();
	}
}
