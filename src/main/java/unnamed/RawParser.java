/*
 * Locates an embedded JPEG preview inside a camera raw file and reports its offset and length. The
 * constructor inspects a ByteBuffer holding the start of the file. A CIFF heap signature stops
 * early and leaves the record walk to loadCiff. A signature matching fujiSignature reads the
 * location from fixed header offsets. A TIFF byte-order mark starts a recursive walk of IFD, Exif,
 * SubIFD and maker-note directories that fills stripInfo, jpegInfo, make and the image fields,
 * which the constructor then reduces to one choice. Callers read hasImage, imageOffset and
 * imageLength after construction, or, for CIFF files, only after calling loadCiff.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

 public class RawParser {

    /**
     * Holds "TIFF_SPEC" or "CIFF_SPEC" once the signature is recognised; stays null for the
     * fixed-header format and for unknown signatures.
     */
    public String rawtype;

    public StripInfo stripInfo;
    public StripInfo jpegInfo;

    
    /**
     * Number of slots filled so far in stripInfo.offsets, stripInfo.byteCounts, jpegInfo.offsets
     * and jpegInfo.byteCounts; each count stops at 2, the array length.
     */
    int stripOffsetCount;
    int stripByteCountCount;
    int jpegOffsetCount;
    int jpegLengthCount;

    // byte order signatures
    private String intelSignature = "II";
    private String motorolaSignature = "MM";
    
    /**
     * Mirrors the buffer's byte order, so the small arrays copied out of it in readIfd are read
     * back in the same order.
     */
    private boolean littleEndian;
    
    /**
     * True from the moment a CIFF header is found until parseCiffRecords finds its image record.
     */
    private boolean ciffDetected;
    /**
     * Holds at most the first five characters of the Make tag; the constructor compares it to one
     * specific make to enable the strip fallback.
     */
    private String make;

    private FsFile file;
    private long fileLength;

    private int ifdOffset;
    
    /**
     * File offset of ciffBuffer's first byte; it is subtracted from every absolute CIFF position.
     */
    private int baseOffset;

    // for .RAF files
    private String fujiSignature = "FUJIFILM";
    
    /**
     * Set by tag 46; it makes the constructor keep that preview and skip the strip and JPEG
     * selection.
     */
    private boolean previewFound;

    // image data values
    private boolean imageFound;
    public  int imageLength;
    public  int imageOffset;

    ByteBuffer ciffBuffer;
    ByteBuffer buffer;
    
    /**
     * Set only for CIFF files: the offset where the last 262144 bytes of the file begin, or 0 for
     * smaller files.
     */
    public long tailStart;
    
    public RawParser(ByteBuffer buffer,FsFile file) throws IOException {
        this.buffer = buffer;
        this.fileLength = file.getLength();
        this.file = file;
        byte[] tmpSigBuffer = new byte[2];
       
        ciffDetected = false;
        imageFound = false;
        // CIFF is tested first. Both checks move the buffer position and can change its byte
        // order, so the signature is read again from position 0 below.
        if (isCiffHeader())
        {
        	rawtype = "CIFF_SPEC";
        	DXTdebug.debug_raw("IsCIFF_SPEC");
            ciffDetected = true;
            return;
        }
        
        else if (isFujiRaw())
        {
        	DXTdebug.debug_raw("IsFujiRAW");
            // For this format imageFound is set without checking the offset read from the header.
            imageFound = true;
            return;
        }
        
        ((Buffer) buffer).position(0);
        buffer.get(tmpSigBuffer);
        String fileSignature = new String(tmpSigBuffer);
    

        // parse the Signature to determine the ByteOrder
        littleEndian = false;
        if (fileSignature.equals(intelSignature)) {
        	buffer.order(ByteOrder.LITTLE_ENDIAN);
        	littleEndian = true;
        	
        } else if (fileSignature.equals(motorolaSignature)) {
            	buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
        	DXTdebug.debug_raw("Unknown Sig");
            return;
        }
        
        rawtype = "TIFF_SPEC";
        DXTdebug.debug_raw("Dana: RAW_Type:" + rawtype);
        // this is TIFF spec

        ifdOffset = buffer.getInt(4);
        
            if (rawtype.equals("TIFF_SPEC"))
            {
            	previewFound = false;

            	stripInfo = new StripInfo(this);
            	jpegInfo = new StripInfo(this);
                
                stripOffsetCount = 0;
                stripByteCountCount = 0;
                jpegOffsetCount = 0;
                jpegLengthCount = 0;

                // readIfd recurses through the nested directories and fills stripInfo, jpegInfo
                // and make, and may also set the image fields directly.
                readIfd(ifdOffset);

                if (previewFound)
                {
                    return;
                }

                // When two JPEG pairs were collected, the one with the larger byte count wins:
                // byteCounts {16000, 1200000} selects offsets[1]. Offsets and lengths are paired
                // by the order in which their tags were met.
                if (jpegInfo.count > 0)
                {
                        DXTdebug.debug_raw("Dana: RAW JPEGImage");
                        if (jpegOffsetCount > 1) {
                    	if (jpegInfo.byteCounts[0] > jpegInfo.byteCounts[1])
                    	{
                    		imageOffset = jpegInfo.offsets[0];
                    		imageLength = jpegInfo.byteCounts[0];
                    		DXTdebug.debug_raw("Dana: CountList[0]");
                    	} else {
                    		imageOffset = jpegInfo.offsets[1];
                    		imageLength = jpegInfo.byteCounts[1];
                    	}
                    
                        } else {
                    DXTdebug.debug_raw("Dana: JPEGImageOffsetListCnt:"+jpegOffsetCount);
                        	imageOffset = jpegInfo.offsets[0];
                        	imageLength = jpegInfo.byteCounts[0];
                        }
                	imageFound = true;
                } else if ("Canon".equals(make) && stripInfo.count > 0)
                {
                	DXTdebug.debug_raw("Dana: RAW Strip");
                    if (stripOffsetCount > 1) {
                    	if (stripInfo.byteCounts[0] > stripInfo.byteCounts[1])
                    	{
                    		imageOffset = stripInfo.offsets[0];
                    		imageLength = stripInfo.byteCounts[0];
                    	} else {
                    		imageOffset = stripInfo.offsets[1];
                    		imageLength = stripInfo.byteCounts[1];
                    	}
                    } else {
                      	imageOffset = stripInfo.offsets[0];
                    	imageLength = stripInfo.byteCounts[0];
                    }
                	imageFound = true;
                }
                
                // An offset of 0 means nothing usable was recorded, whichever branch ran.
                if (imageOffset == 0) {
                	imageFound = false;
                }

            }

            else if (rawtype.equals("CIFF_SPEC"))
            {
                int version = buffer.getInt(2);

                byte[] heapTagBytes = new byte[8];
                ((Buffer) buffer).position(6);
                buffer.get(heapTagBytes);
                String heapTag = new String(heapTagBytes);
                
            	if (heapTag.equals("HEAPCCDR")) {
                    // good HEAP

            	}
            	    
        }
    }
    
    /**
     * Each IFD entry is 12 bytes: tag id (2), type (2), count (4), and a 4-byte value field that
     * holds the value itself when it fits, otherwise an absolute offset. index moves 8 bytes to
     * the value field here and 4 more at the end of the loop, so every case sees index at the
     * value field. Returns 0 in every case.
     */
    int readIfd(int ifdI) throws IOException {
        
    	int index;

        // numEntries is signed, so a count above 32767 reads as negative and the loop body does
        // not run.
        short numEntries = buffer.getShort(ifdI);
        
        index = ifdI + 2;
        while (numEntries-- > 0) {
        	
            // The mask makes the id unsigned: 34665 is stored as 0x8769, getShort returns it as
            // -30871, and the mask restores 34665 so the case matches.
            int id = (buffer.getShort(index) & 0x0000FFFF);
            short tagType = buffer.getShort(index+2);
            int tagCount = buffer.getInt(index+4);
            index += 8;            
            int tmp = buffer.getInt(index);
            
            DXTdebug.debug_raw("Dana: TagID:"+id+" TagType:"+tagType+" TagCnt:"+tagCount);
            
        	int size;
            
            switch(id) {
            
            case 46: // embedded JPEG preview
            	// Type 7 is UNDEFINED; the value field is then the preview's offset and the count
            	// is its length in bytes.
            	if (tagType == 7) {
            		imageOffset = tmp;
            		imageLength = tagCount;
            		imageFound = true;
            		previewFound = true;
            	}
            	break;

            case 34665: // Exif IFD pointer
            	
                int exifOffset = buffer.getInt(index);
                DXTdebug.debug_raw("Dana: TIF_EXIF exifOffset:"+exifOffset);
    	        
            	// Nested directories are followed only when their offset is below 262144, the same
            	// bound used for the CIFF tail.
            	if (exifOffset < 262144) {
                    readIfd(exifOffset);
            	}
            	
            	break;

            case 271: { // Make
    	    
            	((Buffer) buffer).position(tmp);
            	// The count includes the trailing NUL, hence tagCount - 1; the length is also
            	// clamped to the bytes left and to at least 0. A five-letter make stored with
            	// count 6 reads five bytes. The value field is treated as an offset, which matches
            	// the layout when the string is longer than 4 bytes.
            	byte[] makerBytes = new byte[Math.max(0, Math.min(tagCount - 1, buffer.remaining()))];
            	buffer.get(makerBytes);
    	    
            	String tmpString = new String(makerBytes);
            	DXTdebug.debug_raw("Dana: Make:" + tmpString);
                        
            	if (tmpString.length() > 5 )
            	{
                	make = tmpString.substring(0,5);    	
            	} else {
                	make = tmpString;
            	}
            	break;
            	}
            case 273: // StripOffsets
            	stripInfo.count = tagCount;
            	// boundedCount caps the allocation at the buffer's capacity, and Math.max keeps at
            	// least four bytes, so the getInt below has data even when the count is 0.
            	int stripCount = boundedCount(tagCount);
            	byte[] tmpStrips = new byte[Math.max(stripCount, 1) * 4];
            	size = 4;
            	readTagValues(tagType,stripCount,index,size,stripCount,tmpStrips);
            	ByteBuffer tmpS = ByteBuffer.wrap(tmpStrips);
            	if (littleEndian) {
            		tmpS.order(ByteOrder.LITTLE_ENDIAN);
            	} else {
            		tmpS.order(ByteOrder.BIG_ENDIAN);
            	}
                    	
            	// Only the first value of each StripOffsets tag is kept, one per IFD, and only the
            	// first two IFDs that carry the tag are recorded.
            	if (stripOffsetCount < stripInfo.offsets.length) {
            		stripInfo.offsets[stripOffsetCount] = tmpS.getInt();
            		stripOffsetCount++;
            	}
            	
            	break;
            case 279: // StripByteCounts
            	// dataOffset records where this tag's value field sits in buffer.
            	stripInfo.dataOffset = index;
            	int stripCountsCount = boundedCount(tagCount);
            	byte[] tmpCounts = new byte[Math.max(stripCountsCount, 1) * 4];
            	
            	size = 4;
            	
            	readTagValues(tagType,stripCountsCount,index,size,stripCountsCount,tmpCounts);
            	
            	ByteBuffer tmpB = ByteBuffer.wrap(tmpCounts);
            	if (littleEndian){ 
            		tmpB.order(ByteOrder.LITTLE_ENDIAN);
            	} else {
            		tmpB.order(ByteOrder.BIG_ENDIAN);
            	}
                        	
            	if (stripByteCountCount < stripInfo.byteCounts.length) {
            		stripInfo.byteCounts[stripByteCountCount] = tmpB.getInt();
            		stripByteCountCount++;
            	}
            	
            	break;
            case 330: // SubIFDs
            	// Every listed SubIFD offset is read first; each directory below the bound is then
            	// walked recursively and can add strip or JPEG entries.
            	int subIfdCount = boundedCount(tagCount);
            	byte[] subIfdBytes = new byte[subIfdCount * 4];
            	
            	size = 4;

            	readTagValues(tagType,subIfdCount,index,size,subIfdCount,subIfdBytes);
            	ByteBuffer tmpSI = ByteBuffer.wrap(subIfdBytes);
            	if (littleEndian){ 
            		tmpSI.order(ByteOrder.LITTLE_ENDIAN);
            	} else {
            		tmpSI.order(ByteOrder.BIG_ENDIAN);
            	}
                        	
            	int tmpi = 0;
            	int[] subifdOffset = new int[subIfdCount];

            	for(int i=0;i < subIfdCount; i++)
                {
                    subifdOffset[i] = tmpSI.getInt();
                    tmpi += 4;
                    ((Buffer) tmpSI).position(tmpi);
                }

            	for(int i=0;i < subIfdCount; i++)
                {
                    if (subifdOffset[i] < 262144) {
                        readIfd(subifdOffset[i]);
                    } else {
                    	DXTdebug.debug_raw("Out of Buffer Size");
                    	ByteBuffer dbb = ByteBuffer.allocate(262144);
                    	file.read(subifdOffset[i], dbb);
                    }
                }
            	break;
            case 513: // JPEGInterchangeFormat
                DXTdebug.debug_raw("Dana: TIF_JPEG_INTERCHANGE_FMT");

            	// count holds the raw count of the most recent JPEGInterchangeFormat tag; a
            	// non-zero value is what sends the constructor down the JPEG branch.
            	jpegInfo.count = tagCount;

            	int jpegCount = boundedCount(tagCount);
            	byte[] tmpJpegs = new byte[Math.max(jpegCount, 1) * 4];
            	
            	size = 4;
            	readTagValues(tagType,jpegCount,index,size,jpegCount,tmpJpegs);
            	ByteBuffer tmpJ = ByteBuffer.wrap(tmpJpegs);
            	if (littleEndian) {
            		tmpJ.order(ByteOrder.LITTLE_ENDIAN);
            	} else {
            		tmpJ.order(ByteOrder.BIG_ENDIAN);
            	}
            	
            	if (jpegOffsetCount < jpegInfo.offsets.length) {
            		jpegInfo.offsets[jpegOffsetCount] = tmpJ.getInt();
            		jpegOffsetCount++;
            	}
            	break;
            case 514: // JPEGInterchangeFormatLength

            	jpegInfo.dataOffset = index;
            	
            	int jpegCountsCount = boundedCount(tagCount);
            	byte[] tmpJpegCounts = new byte[Math.max(jpegCountsCount, 1) * 4];
            	size = 4;
            	readTagValues(tagType,jpegCountsCount,index,size,jpegCountsCount,tmpJpegCounts);

            	ByteBuffer tmpC = ByteBuffer.wrap(tmpJpegCounts);
            	if (littleEndian) {
            		tmpC.order(ByteOrder.LITTLE_ENDIAN);
            	} else {
            		tmpC.order(ByteOrder.BIG_ENDIAN);
            	}
                        	
            	if (jpegLengthCount < jpegInfo.byteCounts.length) {
            		jpegInfo.byteCounts[jpegLengthCount] = tmpC.getInt();
            		jpegLengthCount++;
            	}
            	break;
            case 37500: // MakerNote
            	// The value field holds the maker note's offset; tLen 0 makes the maker tag key
            	// equal to the plain id.
            	parseMakerNote(tmp,0);
            	break;
            default:
            	
            	break;
            }
            
            index += 4;
        }
        return 0;
    } 

    /**
     * Negative counts become 0 and large counts are limited to capacity / 4, so a caller's array
     * of count * 4 bytes is no larger than the buffer. For example, a 262144-byte buffer allows
     * 65536 values.
     */
    private int boundedCount(int tagCount) {
        if (tagCount < 0) {
            return 0;
        }
        return Math.min(tagCount, buffer.capacity() / 4);
    }

    // return value zero means success
    int readTagValues(int tagType,int tagCount,int index,int size,int limitCount,byte[] dataList)
    {
    	// Values sit inline in the 4-byte value field only when they fit: more than 4 bytes, more
    	// than 2 shorts or more than 1 long moves them to the offset stored in that field. Returns
    	// 1 for an unknown type or a zero rational denominator.
    	int arrayLen;
        switch (tagType) {
    	
        case 1: // BYTE
        case 2: // ASCII
        case 7: // UNDEFINED
        case 6: // SBYTE
    		
	    	arrayLen = tagCount; 
	    	if (arrayLen > 4) 
	    	{
	    		index = buffer.getInt(index);
	    	}
	        if (arrayLen > limitCount) arrayLen = limitCount;
	        	
	    	((Buffer) buffer).position(index);
            buffer.get(dataList,0,arrayLen);
            break;
            
        case 3: // SHORT
        case 8: // SSHORT
        	arrayLen = tagCount;
        	if (arrayLen > 2) 
        	{
        		index = buffer.getInt(index);
        	} 
        	
        	if (arrayLen > limitCount) arrayLen = limitCount;
        	
        	// size is the element width the caller expects; every caller in this class passes 4,
        	// so shorts take the widening branch.
        	if (size == 2) {
	        	((Buffer) buffer).position(index);
	        	buffer.get(dataList,0,arrayLen*size);
        	} else {
        		// widen each value to the 4 bytes the caller reads, in the file's byte order
        		ByteBuffer wide = ByteBuffer.wrap(dataList).order(buffer.order());
        		for (int i = 0; i < arrayLen; i++) {
        			short value = buffer.getShort(index + i * 2);
        			// SHORT is unsigned and SSHORT is signed, so 0xFFFF becomes 65535 for type 3
        			// and -1 for type 8. Writing in buffer.order() matches the order that callers
        			// set from littleEndian.
        			wide.putInt(i * 4, tagType == 3 ? value & 0xFFFF : value);
        		}
        	}
        	break;
        case 4: // LONG
        case 9: // SLONG
        case 11: // FLOAT
	    	arrayLen = tagCount;
	    	if (arrayLen > 1) 
	    	{
	    		index = buffer.getInt(index);
	    	}
	    	    	
        	if (arrayLen > limitCount) arrayLen = limitCount;
        	((Buffer) buffer).position(index);
        	// LONG, SLONG and FLOAT are copied as raw 4-byte words; a single value is read from
        	// the value field itself.
        	buffer.get(dataList,0,arrayLen*4);  		
	    	break;
        case 5: // RATIONAL
        	// A rational needs 8 bytes, so the value field is always an offset, and arrayLen is
        	// reused as the running read position. Each quotient is truncated into one byte, for
        	// example 300/100 gives 3. A zero denominator stops the loop and keeps the entries
        	// already written.
        	arrayLen = buffer.getInt(index);
        	if (tagCount > limitCount) tagCount = limitCount;
        	int i = 0;
        	while (tagCount-- > 0)
        	{
        		((Buffer) buffer).position(arrayLen);
        		double numerator = buffer.getInt(arrayLen);
        		arrayLen += 4;
        		((Buffer) buffer).position(arrayLen);
        		int denominator = buffer.getInt(arrayLen);
        		arrayLen += 4;
        		if (denominator == 0) {
        			return 1;
        		}
            	dataList[i++] = (byte)(numerator/denominator);
        	}
    		break;
        default:	
    		return 1;
        }
        return 0;
    }
    
    /**
     * Expects an embedded TIFF header 10 bytes after tOff: a byte-order mark, magic 0x002a, then
     * the offset of its IFD relative to that header. Offsets in entry values are also relative to
     * dataOffset and are rebased before they are stored. The buffer's existing byte order is used
     * throughout.
     */
    private void parseMakerNote(int tOff, int tLen) throws IOException {
  
        int tmpData;
        int index;
        int id;

        int dataOffset = tOff + 10;
        
        // data endianness
        short byteOrderMakerNote = buffer.getShort(dataOffset);   
        
        short magic = buffer.getShort(dataOffset + 2);
        // Without the magic value 42 the note does not have this layout and is skipped.
        if (magic != 0x002a) {
        	return;
        }
        
        int startNoteOffset = buffer.getInt(dataOffset + 4) + dataOffset;
        
        index = startNoteOffset;
        
        DXTdebug.debug_raw("makernote index:"+index);
        
        short numEntries = buffer.getShort(index);
        index += 2;

        short tagType;
        
        while (numEntries-- > 0) {
            
        	int tmpMakerTagNum;
            
            id = (buffer.getShort(index) & 0x0000FFFF);
            tagType = buffer.getShort(index+2);
            int tagCount = buffer.getInt(index+4);  
            index += 8;
            
            tmpData = buffer.getInt(index);
            
            DXTdebug.debug_raw("makernote: TagID:"+id+" TagType:"+tagType+" TagCnt:"+tagCount);
            
            // The key packs tLen into the high 16 bits; the only caller passes 0, so the key
            // equals the tag id.
            tmpMakerTagNum = (id | (tLen << 16));

            switch (tmpMakerTagNum)
            {
            case 0x11: // preview IFD
            	DXTdebug.debug_raw("makernote TagValue:"+tmpData);
            	// Records how many JPEG offsets existed before the preview IFD, so only the
            	// offsets it adds are rebased. With dataOffset 1000, a stored offset of 5000
            	// becomes 6000. The loop stops at 2 because the array has only two slots.
            	byte firstJpeg = (byte) jpegOffsetCount;
            	readIfd(tmpData + dataOffset);
            	// offsets found in the preview IFD are relative to the maker note
            	for (byte i = firstJpeg; i < 2; i++) {
            		if (jpegInfo.offsets[i] > 0) {
            			jpegInfo.offsets[i] = jpegInfo.offsets[i] + dataOffset;
            		}
            	}
            	break;
            case 0x81:
            case 0x100:
                // The value field is the JPEG's offset from dataOffset and the count is its
                // length. These fields can still be overwritten later by the constructor's JPEG or
                // strip selection.
                if (tagType == 7) {
                 	imageOffset = tmpData + dataOffset;
                 	imageLength = tagCount;
                	imageFound = true;
                	DXTdebug.debug_raw("bFindJPG:"+tmpMakerTagNum);
                } 
            	break;
            case 0x280:
            	if (tagType == 1) {
            		imageOffset = tmpData + dataOffset;
                 	imageLength = tagCount;
                	imageFound = true;
                	DXTdebug.debug_raw("bFindJPG: 0x280");
                } 
            	break;
            }
            index += 4;
        }
    }
	
	/**
	 * Header values are big-endian: the offset is at byte 84 and the length at byte 88. The byte
	 * order is switched only after the signature matches.
	 */
	private  boolean isFujiRaw() {
        byte[] tbuff = new byte[8];
    	
        ((Buffer) buffer).position(0);
        buffer.get(tbuff);
        
        String tmpSig = new String(tbuff);
        
        if (!tmpSig.equals(fujiSignature)) { 
        	return false;
        }

        // fujifile signature was verified
        buffer.order(ByteOrder.BIG_ENDIAN);

        imageOffset = buffer.getInt(84);
        imageLength = buffer.getInt(88);
        if (imageOffset > 120)
        {
        	DXTdebug.debug_raw("FujiRAW Offset > 120");
        }

        return true;
    }


     /**
      * A CIFF file starts with a byte-order mark and has "HEAPCCDR" at bytes 6 to 13. The byte
      * order is applied even when the heap tag then fails to match.
      */
     private boolean isCiffHeader() {

        byte[] tmpSigBuffer = new byte[2];

        ((Buffer) buffer).position(0);
        buffer.get(tmpSigBuffer);

        String fileSignature = new String(tmpSigBuffer);

        if (fileSignature.equals(intelSignature)) {
                littleEndian = true;
                buffer.order(ByteOrder.LITTLE_ENDIAN);
        } else  if (fileSignature.equals(motorolaSignature)){
        		littleEndian = false;
                buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
    	
	        return false;        	
        }
        
    	byte[] heapTagBytes = new byte[8];
        ((Buffer) buffer).position(6);
        buffer.get(heapTagBytes);
        String heapTag = new String(heapTagBytes);
        
    	if (heapTag.equals("HEAPCCDR")) {
            // good HEAP
            DXTdebug.debug_raw("Dana: FileSize:"+fileLength);
            
            // tailStart is where the last min(fileLength, 262144) bytes begin: a 10,000,000-byte
            // file gives 9,737,856, and a 100,000-byte file gives 0.
            tailStart = (fileLength > 262144L) ? 262144L : fileLength;
            tailStart = fileLength - tailStart;
            
        	return true;
    	}

    	return false;
    }

	/**
	 * Call only after the constructor has found a CIFF header. inputBuffer holds file bytes
	 * starting at file offset fOffset, and every absolute position read during the walk, minus
	 * fOffset, must fall inside it. The walk begins with the last four bytes of the root heap,
	 * which runs from the header length stored at bytes 2 to 5 up to the end of the file.
	 */
	public void loadCiff(long fOffset,ByteBuffer inputBuffer)
	{

		ciffBuffer = inputBuffer;
    	
        baseOffset = (int)fOffset;
        
    	// The byte order comes from the header check made in the constructor.
    	if (littleEndian)
        {
        	ciffBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
        	ciffBuffer.order(ByteOrder.BIG_ENDIAN);
        }
        int startLocation = buffer.getInt(2);
         
        long length = fileLength - startLocation;
    	
        parseCiffRecords(startLocation,length,0);
	}

	/**
	 * The last 4 bytes of a heap give the offset of its record table, relative to the heap start.
	 * The table is a 2-byte count followed by 10-byte records of type, length and heap-relative
	 * offset. Example: a heap at 26 with length 1000 reads the int at 1022; a value of 900 puts
	 * the table at 926.
	 */
	private void parseCiffRecords(int offset,long length,int depth) 
	{
		short type,nrecs;
        int index;
        int rlen,tboff;
        
        DXTdebug.debug_raw("Dana: offset:"+offset+" length:"+length);
        tboff = ciffBuffer.getInt((int) (offset + length - 4) - baseOffset);
       
        tboff += offset;
        
        DXTdebug.debug_raw("Dana: tboff:"+tboff);
        
        nrecs = ciffBuffer.getShort(tboff-baseOffset);
        
        DXTdebug.debug_raw("Dana: nrecs:"+nrecs);
        
        index = tboff + 2;

        // Stops when the record count or the depth exceeds 127; for non-negative values, a | b >
        // 127 exactly when one of them does, for example 200 records or depth 128.
        if ((nrecs | depth) > 127)
        {
            return;
        }
    
		while (nrecs-- > 0) 
	    {
			DXTdebug.debug_raw("Dana: index:"+index);
			
	        type = ciffBuffer.getShort(index - baseOffset);
	        rlen = ciffBuffer.getInt(index + 2 - baseOffset);
	        tboff = ciffBuffer.getInt(index + 6 - baseOffset);
	        
	        index += 10;
			tboff += offset;
	        
			DXTdebug.debug_raw("Dana: index:"+tboff);
			
	        // subdirectory records (types 0x28xx and 0x30xx)
	    	switch (((type >> 8) + 8) | 8) {
				// Only high bytes 0x28 and 0x30 give 56: 0x30 is 48, 48 + 8 = 56 and 56 | 8 = 56,
				// while 0x29 gives 49 | 8 = 57.
				case 56:
					
				    parseCiffRecords(tboff, rlen, depth + 1);
					break;
			}
			
			// Type 8199 (0x2007) is taken as the image record, checked after any subdirectory
			// walk. The return leaves only the current level, so enclosing levels keep scanning
			// and a later match replaces the result.
			if (type == 8199)
            {
	          imageOffset = tboff;
	          imageLength = rlen;
	          imageFound = true;
	    	  ciffDetected = false;
	          return;
            }
	    }
				
	}
    
	public static final String[] RAW_EXTENSIONS = {
		"RAW",
		"NRW",
		"CR2",
		"CRW",
		"NEF",
		"SR2",
		"ARW",
		     "RAF",
		     "RW2",
		     "RWL"
};

	/**
	 * The extension is the text after the last dot, compared ignoring case; a name with no dot is
	 * compared whole, so "CR2" alone matches.
	 */
	public static boolean isRawFile(String name)
	{
		String ext = name.substring(name.lastIndexOf(".") + 1);

		for (int i = 0; i < RAW_EXTENSIONS.length; i++) {
			if (ext.equalsIgnoreCase(RAW_EXTENSIONS[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The name must contain a dot; "IMG_1.CR2" becomes "IMG_1.jpg", and only the last extension is
	 * replaced.
	 */
	public static String toJpegName(String fileName)
	{
		return (fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg");
	}
	
	/**
	 * True after the constructor sees a CIFF header, until loadCiff finds the image record.
	 */
	public boolean isCiff()
	{
		return ciffDetected;
	}
	
	public boolean hasImage()
	{
		return imageFound;
	}
	
	public static final byte[] JFIF_HEADER = {-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, 1, 2, 1, 1, 44, 1, 44, 0, 0 };
}
