/*
 * Decodes the 40-byte payload of the avih chunk into public int fields, reading each 4-byte value
 * little-endian through the owning AviParser. The constructor stores the chunk's offset and size,
 * then decodes at once; HdrlList later uses totalFrames to compute the duration.
 */
package unnamed;

public class MainHeader {
	final int offsetMicroSecPerFrame;
	final int offsetMaxBytesPerSec;
	final int offsetPaddingGranularity;
	final int offsetFlags;
	final int offsetTotalFrames;
	final int offsetInitialFrames;
	final int offsetStreams;
	final int offsetSuggestedBufferSize;
	final int offsetWidth;
	final int offsetHeight;
	
	public int microSecPerFrame;
    public int maxBytesPerSec;
    public int paddingGranularity;
    public int flags;
    public int totalFrames;
    public int initialFrames;
    public int streamCount;
    public int suggestedBufferSize;
    public int width;
    public int height;
    
    public int chunkOffset;
    public int chunkSize;
	
	final AviParser owner;
	
	/**
	 * bf holds only the avih payload, so the offsets start at 0 and it must be at least 40 bytes
	 * long; offset is the chunk header's position in the file.
	 */
	public MainHeader(AviParser theOwner, int offset, int size, byte[] bf){
		owner = theOwner;
		
		offsetMicroSecPerFrame   = 0;
		offsetMaxBytesPerSec     = 4;
		offsetPaddingGranularity = 8;
		offsetFlags              = 12;
		offsetTotalFrames        = 16;
		offsetInitialFrames      = 20;
		offsetStreams            = 24;
		offsetSuggestedBufferSize= 28;
		offsetWidth              = 32;
		offsetHeight             = 36;
		
		chunkOffset = offset;
		chunkSize = size;
		
		parseHeader(bf);
	}
	
	public void parseHeader(byte[] bf){
		microSecPerFrame = owner.readLittleEndian(bf, offsetMicroSecPerFrame, 4);
		maxBytesPerSec = owner.readLittleEndian(bf, offsetMaxBytesPerSec, 4);
		paddingGranularity = owner.readLittleEndian(bf, offsetPaddingGranularity, 4);
		flags = owner.readLittleEndian(bf, offsetFlags, 4);
		totalFrames = owner.readLittleEndian(bf, offsetTotalFrames, 4);
		initialFrames = owner.readLittleEndian(bf, offsetInitialFrames, 4);
		streamCount = owner.readLittleEndian(bf, offsetStreams, 4);
		suggestedBufferSize = owner.readLittleEndian(bf, offsetSuggestedBufferSize, 4);
		// Width and height come from the main header, separate from any stream's bitmap header.
		width = owner.readLittleEndian(bf, offsetWidth, 4);
		height = owner.readLittleEndian(bf, offsetHeight, 4);
	}	
}
