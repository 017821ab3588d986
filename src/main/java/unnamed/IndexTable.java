/*
 * Holds the video and audio entry lists that parseIndex fills, plus a flag it sets after the last
 * entry so callers can tell the index has been read.
 */
package unnamed;

import java.util.ArrayList;

public class IndexTable {
	final AviParser owner;
	public ArrayList videoIndex;
	public ArrayList audioIndex;
	public long chunkOffset;
	public int chunkSize;
	private boolean parsed;
	
	public IndexTable(AviParser theOwner, int offset, int size){
		owner = theOwner;
		videoIndex = new ArrayList();
		audioIndex = new ArrayList();
		chunkOffset = offset;
		chunkSize = size;
		parsed = false;
	}

	public void setParsed(boolean parsed) {
		this.parsed = parsed;
	}

	public boolean isParsed() {
		return parsed;
	}
}
