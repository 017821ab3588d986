/*
 * Keeps the movi list's LIST header position and size, plus the first video frame's position that
 * parseAvi finds.
 */
package unnamed;

import com.peldenex.wifi.api.MjpegPlayIndex;

public class MoviList {
	final AviParser owner;
	public int offset;
	public int size;
	
	public MjpegPlayIndex playIndex;
	
	
	public MoviList(AviParser theOwner, int offset_, int size_){
		owner = theOwner;
		offset = offset_;
		size = size_;
	}
}
