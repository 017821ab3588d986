/*
 * Decodes the 40-byte bitmap header from a video stream's format chunk into public int fields,
 * each read little-endian through the owning AviParser. The constructor stores the chunk's file
 * offset and payload size and decodes at once, so the fields are set when construction returns.
 */
package unnamed;

public class BitmapInfoHeader {
	final int offsetSize;
	final int offsetWidth;
	final int offsetHeight;
	final int offsetPlanes;
	final int offsetBitCount;
	final int offsetCompression;
	final int offsetSizeImage;
	final int offsetXPelsPerMeter;
	final int offsetYPelsPerMeter;
	final int offsetClrUsed;
	final int offsetClrImportant;
	
	public int biSize; 
	public int biWidth; 
	public int biHeight; 
	public int biPlanes; 
	public int biBitCount;
	public int biCompression; 
	public int biSizeImage; 
	public int biXPelsPerMeter; 
	public int biYPelsPerMeter; 
	public int biClrUsed; 
	public int biClrImportant;
	public int chunkOffset;
	public int chunkSize;
	
	final AviParser owner;
	
	/**
	 * bf is the chunk payload alone, so the offsets count from its start, and it needs at least 40
	 * bytes.
	 */
	public BitmapInfoHeader(AviParser theOwner, int offset, int size, byte[] bf){
		owner = theOwner;
		
		offsetSize            = 0;
		offsetWidth           = 4;
		offsetHeight          = 8;
		offsetPlanes          = 12;
		offsetBitCount        = 14;
		offsetCompression     = 16;
		offsetSizeImage       = 20;
		offsetXPelsPerMeter   = 24;
		offsetYPelsPerMeter   = 28;
		offsetClrUsed         = 32;
		offsetClrImportant    = 36;
		
		chunkOffset = offset;
		chunkSize = size;
		
		parseHeader(bf);
	}
	
	public void parseHeader(byte[] bf){
		biSize             = owner.readLittleEndian(bf, offsetSize, 4);
		biWidth            = owner.readLittleEndian(bf, offsetWidth, 4);
		// Read as a signed 4-byte value, so a negative height keeps its sign; in the bitmap header
		// format that marks a top-down image.
		biHeight           = owner.readLittleEndian(bf, offsetHeight, 4);
		biPlanes           = owner.readLittleEndian(bf, offsetPlanes, 2);
		biBitCount         = owner.readLittleEndian(bf, offsetBitCount, 2);
		// The compression code is a four-character code held as one little-endian int.
		biCompression      = owner.readLittleEndian(bf, offsetCompression, 4);
		biSizeImage        = owner.readLittleEndian(bf, offsetSizeImage, 4);
		biXPelsPerMeter    = owner.readLittleEndian(bf, offsetXPelsPerMeter, 4);
		biYPelsPerMeter    = owner.readLittleEndian(bf, offsetYPelsPerMeter, 4);
		biClrUsed          = owner.readLittleEndian(bf, offsetClrUsed, 4);
		biClrImportant     = owner.readLittleEndian(bf, offsetClrImportant, 4);
	}	
}
