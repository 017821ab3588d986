/*
 * Records where a JUNK chunk sits and its payload size; its data isn't read.
 */
package unnamed;

public class JunkChunk {
	final AviParser owner;
	public int offset;
	public int size;
	
	public JunkChunk(AviParser theOwner, int offset_, int size_){
		owner = theOwner;
		offset = offset_;
		size = size_;
	}
}
