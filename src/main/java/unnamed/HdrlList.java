/*
 * Groups what parseAvi finds in the hdrl list: the main header, one StreamList per strl list in
 * file order, and the last JUNK chunk.
 */
package unnamed;

import java.util.ArrayList;

public class HdrlList {
	final AviParser owner;
	public MainHeader mainHeader;
	public ArrayList streams;
	JunkChunk junkChunk;
	
	public int offset;
	public int size;
	
	public HdrlList(AviParser theOwner, int offset_, int size_){
		owner = theOwner;
		streams = new ArrayList();
		offset = offset_;
		size = size_;
	}
	
	/**
	 * Multiplies in long so large frame counts don't overflow; e.g. 900 frames, scale 1 and rate
	 * 30 give 30. A rate of zero throws ArithmeticException.
	 */
	public int getDurationSeconds(){
		// frame rate is taken from the first stream
		int rate = ((StreamList)(streams.get(0))).streamHeader.rate;
		int scale = ((StreamList)(streams.get(0))).streamHeader.scale;
		return (int) ((long) mainHeader.totalFrames * scale / rate);
	}
}
