/*
 * Holds up to two offset/length pairs that RawParser collects from strip or JPEG tags, plus the
 * raw tag count and the position of the value field.
 */
package unnamed;

public class StripInfo {

	final RawParser owner;
	
	// strive for 1, max of 2
	public int [] byteCounts;

    // strive for 1, max of 2
	public int [] offsets;

	public int dataOffset;
    public int count;

    public StripInfo(RawParser owner)
    {
    	this.owner = owner;
    	byteCounts = new int[2];
    	byteCounts[0] = 0;
    	byteCounts[1] = 0;
    	
    	offsets = new int[2];
    	offsets[0] = 0;
    	offsets[1] = 0;
    	
    	dataOffset = 0;
    	count = 0;
    }
    
    
}
