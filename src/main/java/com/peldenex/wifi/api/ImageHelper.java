package com.peldenex.wifi.api;

/**
 * Byte-pattern searches for finding JPEG, JFIF, Exif and TIFF markers in image data. Each returns
 * the index where the pattern starts, or -1 when it is not found.
 */
public class ImageHelper {
	private static final byte[] FFD8 = { (byte) 0xFF, (byte) 0xD8 };
	private static final byte[] FFD9 = { (byte) 0xFF, (byte) 0xD9 };
	private static final byte[] JFIF = { 'J', 'F', 'I', 'F' };
	private static final byte[] EXIF = { 'E', 'x', 'i', 'f' };
	private static final byte[] TIFF_INTEL = { 0x49, 0x49, 0x2A, 0x00 };
	private static final byte[] TIFF_MOTOROLA = { 0x4D, 0x4D, 0x00, 0x2A };

	/**
	 * JPEG start of image FF D8 within the first limit bytes; limit 2 checks only the start.
	 */
	public static int searchFFD8(byte[] buf, int limit) {
		return search(buf, FFD8, 0, limit);
	}

	public static int searchJFIF(byte[] buf) {
		return search(buf, JFIF, 0, buf.length);
	}

	/**
	 * JPEG end of image FF D9 whose FF lies between from and to, both inclusive.
	 */
	public static int searchFFD9(byte[] buf, int from, int to) {
		return search(buf, FFD9, from, to + FFD9.length);
	}

	public static int searchExif(byte[] buf, int length) {
		return search(buf, EXIF, 0, length);
	}

	/**
	 * Intel TIFF header 49 49 2A 00 at or after from.
	 */
	public static int searchTIFF(byte[] buf, int length, int from) {
		return search(buf, TIFF_INTEL, from, length);
	}

	/**
	 * Motorola TIFF header 4D 4D 00 2A at or after from.
	 */
	public static int searchTIFF_M(byte[] buf, int length, int from) {
		return search(buf, TIFF_MOTOROLA, from, length);
	}

	/**
	 * The first match lying wholly inside [from, end), with end cut to the buffer's length.
	 */
	private static int search(byte[] buf, byte[] pattern, int from, int end) {
		end = Math.min(end, buf.length);
		for (int i = Math.max(from, 0); i + pattern.length <= end; i++) {
			int j = 0;
			while (j < pattern.length && buf[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
