/*
 * Pairs one strl list's stream header with its decoded format: videoFormat for video, and
 * audioFormat only for recognised PCM audio.
 */
package unnamed;

public class StreamList {
	final AviParser owner;
	
	public int offset; // offset of the 'LIST' header
	public int size;
	public StreamHeader streamHeader;
	BitmapInfoHeader videoFormat;
	AudioFormat audioFormat;
	
	public StreamList(AviParser theOwner, int offset_, int size_){
		owner = theOwner;
		offset = offset_;
		size = size_;
	}
}
