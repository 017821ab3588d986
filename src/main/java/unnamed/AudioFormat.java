/*
 * Decodes the 16-byte fixed part of an audio stream's format chunk into public int fields, reading
 * each one little-endian through the owning AviParser, and writes every decoded value to the debug
 * log. The constructor records where the chunk sits in the file and decodes at once, so the fields
 * are filled when construction returns.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class AudioFormat {
	final int offsetFormatTag;
	final int offsetChannelCount;
	final int offsetSamplesPerSec;
	final int offsetAvgBytesPerSec;
	final int offsetBlockAlign;
	final int offsetBitsPerSample;
	
	public int formatTag;
    public int channelCount;
    public int samplesPerSec;
    public int avgBytesPerSec;
    public int blockAlign;
    public int bitsPerSample;
    
    public int chunkOffset;
    public int chunkSize;
	
	final AviParser owner;
	
	/**
	 * bf holds only the chunk payload, so the field offsets count from its start, and it needs at
	 * least 16 bytes, the end of the last 2-byte field.
	 */
	public AudioFormat(AviParser theOwner, int offset, int size, byte[] bf){
		owner = theOwner;
		
		offsetFormatTag     = 0;
		offsetChannelCount   = 2;
		offsetSamplesPerSec  = 4;
		offsetAvgBytesPerSec = 8;
		offsetBlockAlign     = 12;
		offsetBitsPerSample  = 14;
		
		chunkOffset = offset;
		chunkSize = size;
		
		parseFormat(bf);
	}
	
	public void parseFormat(byte[] bf){
		formatTag = owner.readLittleEndian(bf, offsetFormatTag, 2);
		channelCount = owner.readLittleEndian(bf, offsetChannelCount, 2);
		samplesPerSec = owner.readLittleEndian(bf, offsetSamplesPerSec, 4);
		avgBytesPerSec = owner.readLittleEndian(bf, offsetAvgBytesPerSec, 4);
		blockAlign = owner.readLittleEndian(bf, offsetBlockAlign, 2);
		bitsPerSample = owner.readLittleEndian(bf, offsetBitsPerSample, 2);
		DXTdebug.debug_brian("wFormatTag:" + formatTag);
		DXTdebug.debug_brian("wNumChannels:" + channelCount);
		DXTdebug.debug_brian("dwNumSamplesPerSec:" + samplesPerSec);
		DXTdebug.debug_brian("dwNumAvgBytesPerSec:" + avgBytesPerSec);
		DXTdebug.debug_brian("wNumBlockAlign:" + blockAlign);
		DXTdebug.debug_brian("wBitsPerSample:" + bitsPerSample);
	}
}
