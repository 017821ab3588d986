/*
 * Decodes the 56-byte strh payload of one stream into fields, reading numbers little-endian
 * through the owning AviParser. The stream type is compared as text and sets isVideo only for
 * vids. The handler code is kept as four raw bytes, because the parser checks it both as text and
 * as the bytes 01 00 00 00. parseAvi reads isVideo and fccHandler right after construction to
 * choose how the next strf chunk is decoded.
 */
package unnamed;

public class StreamHeader {
	final int offsetFccType;
	final int offsetFccHandler;
	final int offsetFlags;
	final int offsetPriority;
	final int offsetLanguage;
	final int offsetInitialFrames;
	final int offsetScale;
	final int offsetRate;
	final int offsetStart;
	final int offsetLength;
	final int offsetSuggestedBufferSize;
	final int offsetQuality;
	final int offsetSampleSize;
	final int offsetFrameLeft;
	final int offsetFrameTop;
	final int offsetFrameRight;
	final int offsetFrameBottom;
	
	private byte[] fccTypeBytes;
	private String fccType;
	/**
	 * Raw handler bytes; these can be a numeric code rather than printable text.
	 */
	public  byte[] fccHandler;
	
	public int flags;
    public int priority;
    public int language;
    public int initialFrames;
    public int scale;
    public int rate;
    public int start;
    public int length;
    public int suggestedBufferSize;
    public int quality;
    public int sampleSize;
    public int frameLeft;
    public int frameTop;
    public int frameRight;
    public int frameBottom;
    public int offset;
    public int size;
    public boolean isVideo;
	
	final AviParser owner;
	
	/**
	 * bf is the payload alone and needs at least 56 bytes, the end of the last 2-byte frame field.
	 */
	public StreamHeader(AviParser theOwner, int offset_, int size_, byte[] bf){
		owner = theOwner;
		
		offsetFccType            =  0;
		offsetFccHandler         =  4;
		offsetFlags              =  8;
		offsetPriority           = 12;
		offsetLanguage           = 14;
		offsetInitialFrames      = 16;
		offsetScale              = 20;
		offsetRate               = 24;
		offsetStart              = 28;
		offsetLength             = 32;
		offsetSuggestedBufferSize= 36;
		offsetQuality            = 40;
		offsetSampleSize         = 44;
		offsetFrameLeft          = 48;
		offsetFrameTop           = 50;
		offsetFrameRight         = 52;
		offsetFrameBottom        = 54;
		
		offset = offset_;
		size = size_;
		isVideo = false;
		
		parseHeader(bf);
	}
	
	public void parseHeader(byte[] bf){
		fccTypeBytes = new byte[4];
		System.arraycopy(bf, offsetFccType, fccTypeBytes, 0, 4);
		fccType = new String(fccTypeBytes);
		
		if(fccType.equals("vids")){
			isVideo = true;
		}
        
		fccHandler = new byte[4];
		System.arraycopy(bf, offsetFccHandler, fccHandler, 0, 4);
		flags = owner.readLittleEndian(bf, offsetFlags, 4);
		// Priority and language are 2-byte fields, so the next field starts at 16 rather than 20.
		priority = owner.readLittleEndian(bf, offsetPriority, 2);
		language = owner.readLittleEndian(bf, offsetLanguage, 2);
		initialFrames = owner.readLittleEndian(bf, offsetInitialFrames, 4);
		scale = owner.readLittleEndian(bf, offsetScale, 4);
		rate = owner.readLittleEndian(bf, offsetRate, 4);
		start = owner.readLittleEndian(bf, offsetStart, 4);
		length = owner.readLittleEndian(bf, offsetLength, 4);
		suggestedBufferSize = owner.readLittleEndian(bf, offsetSuggestedBufferSize, 4);
		quality = owner.readLittleEndian(bf, offsetQuality, 4);
		sampleSize = owner.readLittleEndian(bf, offsetSampleSize, 4);
		
		// The frame rectangle is four 2-byte values, kept unsigned by readLittleEndian's masking.
		frameLeft = owner.readLittleEndian(bf, offsetFrameLeft, 2);
		frameTop = owner.readLittleEndian(bf, offsetFrameTop, 2);
		frameRight = owner.readLittleEndian(bf, offsetFrameRight, 2);
		frameBottom = owner.readLittleEndian(bf, offsetFrameBottom, 2);
	}	
}
