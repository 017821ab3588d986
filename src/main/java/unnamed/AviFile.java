/*
 * Holds the parts of one RIFF AVI file that AviParser fills in as it walks the buffer, plus the
 * file's start offset and RIFF size.
 */
package unnamed;

import java.util.ArrayList;

public class AviFile {
	final AviParser owner;
	public int offset;
	public int size;
	
	public HdrlList hdrlList;
	public MoviList moviList;
	ArrayList junkChunks;
	public IndexTable indexTable;
	
	public AviFile(AviParser theOwner, int offset_, int size_){
		owner = theOwner;
		junkChunks = new ArrayList();
		offset = offset_;
		size = size_;
	}
}
