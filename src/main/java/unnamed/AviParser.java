/*
 * Walks an in-memory AVI buffer from its RIFF header through the hdrl list to the first video
 * frame of the movi list, building an AviFile tree of header objects, and separately decodes an
 * index chunk into video and audio entry lists. parseAvi starts again from byte 0 on each call and
 * replaces aviFile whenever the RIFF AVI tag matches. When the buffer is too short, it sets
 * needsMoreData and requiredDataLength so the caller can pass a longer buffer and call again.
 * parseIndex needs the aviFile from parseAvi, and for audio entries its moviList too.
 * readLittleEndian decodes the fields for every header class.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.MjpegPlayIndex;

public class AviParser {
	public final String riffAviTag = "RIFFAVI ";
	public final String riffAviXTag = "RIFFAVIX";
	public final String listHdrlTag = "LISThdrl";
	public final String listStrlTag = "LISTstrl";
	public final String listMoviTag = "LISTmovi";
	public final String listInfoTag = "LISTINFO";
	
	public final String riffTag  = "RIFF";
	public final String listTag = "LIST";
	public final String aviTag  = "AVI ";
	public final String hdrlTag = "hdrl";
	public final String strlTag = "strl";
	public final String strhTag = "strh";
	public final String avihTag = "avih";
	public final String vidsTag = "vids";
	public final String audsTag = "auds";
	public final String strfTag = "strf";
	public final String mjpgTag = "mjpg";
	public final String junkTag = "JUNK";
	public final String moviTag = "movi";
	public final String infoTag = "INFO";
	
	public final String dcChunkTag = "00dc";
	public final String wbChunkTag = "01wb";
	
	
	public final int SIZE_16  = 16;
	public final int SIZE_32  = 32;
	public final int SIZE_256 = 256;
	public final int SIZE_2048 = 2048;
	public final int SIZE_65536 = 65536;
	public final int SIZE_131072 = 2*65536;
	
	public AviFile aviFile = null;
	/**
	 * Set only when a video stream header has the handler code mjpg; isMjpeg reads it.
	 */
	private boolean mjpegDetected;
	/**
	 * Set by parseAvi when the buffer ends too early; requiredDataLength then holds the total
	 * length, counted from byte 0, that the next call needs.
	 */
	public boolean needsMoreData;
	public int requiredDataLength;
	
	public AviParser(){
		aviFile = null;
		mjpegDetected = false;
		needsMoreData = false;
		requiredDataLength = 0;
	}
	
	/**
	 * Compares the text after the last dot, ignoring case; with no dot, lastIndexOf gives -1, so
	 * the whole name is compared, e.g. clip.Avi and avi both give true.
	 */
	public static boolean hasAviExtension(String pathname) {
        String fileExtension = pathname.substring(pathname.lastIndexOf('.') + 1);
        if (fileExtension.equalsIgnoreCase ("AVI") == true) {
        	return true;
        }
        return false;
    }
	
	/**
	 * Bytes 0-3 and 8-11 are checked together against RIFF plus the AVI form type; any other
	 * buffer returns with every field unchanged. Chunk sizes are payload lengths, so each skip
	 * adds 8 for the id and size words.
	 */
	public void parseAvi(byte[] aviBuffer, boolean isLastBlock) {
		
		int left;
		int offset = 0;
		byte[] fcc_temp = new byte[4];
		byte[] hdr_temp = new byte[8];
		String tempHdrStr;
		int tempLen, riffSize;
		
		if(aviBuffer.length == 0){
			return;
		}
		
		int aviIdx = 0;
		
		System.arraycopy(aviBuffer, aviIdx, hdr_temp, 0, 4);
		System.arraycopy(aviBuffer, aviIdx + 8, hdr_temp, 4, 4);
		tempHdrStr = new String(hdr_temp);
		if(tempHdrStr.equals(riffAviTag)){
			// Read chunk size
			riffSize = readLittleEndian(aviBuffer, aviIdx + 4, 4);
			
			aviFile = new AviFile(this, 0, riffSize);
			aviFile.indexTable = new IndexTable(this, 0, 0);
			
			// Skip RIFF, its size and the AVI form type to reach the first top-level chunk.
			offset = aviIdx + 12;
			// each pass reads a list header and, for movi, the header of the first chunk inside it
			while(offset + 20 <= aviBuffer.length){
				System.arraycopy(aviBuffer, offset, fcc_temp, 0, 4);
				tempHdrStr = new String(fcc_temp);
				
				if(tempHdrStr.equals(listTag)){
					System.arraycopy(aviBuffer, offset + 8, fcc_temp, 0, 4);
					tempHdrStr = new String(fcc_temp);
					// A list's size counts its 4-byte type plus its subchunks, but not the 8-byte
					// LIST header.
					tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
					
					if(tempHdrStr.equals(hdrlTag)){
						aviFile.hdrlList = new HdrlList(this, offset, tempLen);
						// The whole hdrl list must be buffered before any subchunk is read; e.g.
						// at offset 12 with size 8000 the caller is asked for 8020 bytes.
						if (offset + 8 + tempLen > aviBuffer.length) {
							needsMoreData = true;
							requiredDataLength = offset + 8 + tempLen;
							DXTdebug.debug_brian("1. needDataLen:" + requiredDataLength
									+ ", offset:" + offset + ", tempLen:" + tempLen);
							return;
						} 
						// Step past LIST, size and hdrl; left starts at the size minus the 4-byte
						// type already passed.
						offset += 12;
						left = tempLen - 4;
						while(left > 0) {
							System.arraycopy(aviBuffer, offset, fcc_temp, 0, 4);
							tempHdrStr = new String(fcc_temp);
							
							if(tempHdrStr.equals(avihTag)){
								tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
								
								byte[] avihBuf = new byte[tempLen];
								System.arraycopy(aviBuffer, offset + 8, avihBuf, 0, tempLen);
								
								aviFile.hdrlList.mainHeader = new MainHeader(this, offset, tempLen, avihBuf);
								
								offset += (tempLen + 8);
								left -= (tempLen + 8);
							} else if(tempHdrStr.equals(listTag)){
								tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
								System.arraycopy(aviBuffer, offset + 8, fcc_temp, 0, 4);
								tempHdrStr = new String(fcc_temp);
								
								if(tempHdrStr.equals(strlTag)){
									StreamList list = new StreamList(this, offset, tempLen);
									// listLeft tracks only this strl list, while left still tracks
									// the enclosing hdrl list, so each subchunk step is taken from
									// both.
									int listLeft = tempLen - 4;
									offset += 12;
									left -= 12;
									while(listLeft > 0){
										System.arraycopy(aviBuffer, offset, fcc_temp, 0, 4);
										tempHdrStr = new String(fcc_temp);
										tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
										
										byte[] strlBuf = new byte[tempLen];
										System.arraycopy(aviBuffer, offset + 8, strlBuf, 0, tempLen);
										
										if(tempHdrStr.equals(strhTag)){
											list.streamHeader = new StreamHeader(this, offset, tempLen, strlBuf);
											
											if(list.streamHeader.isVideo && (new String(list.streamHeader.fccHandler)).equals(mjpgTag)){
												mjpegDetected = true;
											}
										} else if(tempHdrStr.equals(strfTag)){
											// strf is decoded according to the strh read before it
											// in the same list, so strh has to come first.
											if(list.streamHeader.isVideo){
												list.videoFormat = new BitmapInfoHeader(this, offset, tempLen, strlBuf);
											} else {
												// Audio formats are decoded only when the raw
												// handler bytes are 01 00 00 00 or the text "PCM ";
												// other audio handlers leave audioFormat null.
												if((list.streamHeader.fccHandler[0] & 0xff) == 0x01 && (list.streamHeader.fccHandler[1] & 0xff) == 0x00 && (list.streamHeader.fccHandler[2] & 0xff) == 0x00 && (list.streamHeader.fccHandler[3] & 0xff) == 0x00){
													list.audioFormat = new AudioFormat(this, offset, tempLen, strlBuf);
												} else if((new String(list.streamHeader.fccHandler)).equals("PCM ")){
													list.audioFormat = new AudioFormat(this, offset, tempLen, strlBuf);
												}
											}
										}
										offset += (tempLen + 8);
										listLeft -= (tempLen + 8);
										left -= (tempLen + 8);
									}
									aviFile.hdrlList.streams.add(list);
								} else {
									offset += (tempLen + 8);
									left -= (tempLen + 8);
								}
							} else if(tempHdrStr.equals(junkTag)){
								tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
								
								// A later JUNK chunk in hdrl replaces the earlier one.
								aviFile.hdrlList.junkChunk = new JunkChunk(this, offset, tempLen);
								offset += (tempLen + 8);
								left -= (tempLen + 8);
							} else {
								tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
								offset += (tempLen + 8);
								left -= (tempLen + 8);
							}
						}
					} else if(tempHdrStr.equals(moviTag)){
						int iLen = readLittleEndian(aviBuffer, offset + 4, 4);
						
						// MoviList keeps the offset of the LIST header itself; parseIndex adds to
						// it for audio entries.
						aviFile.moviList = new MoviList(this, offset, iLen);
						
						// header of the first chunk inside 'movi'
						offset += 12;
						System.arraycopy(aviBuffer, offset, fcc_temp, 0, 4);
						tempHdrStr = new String(fcc_temp);
						tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
						boolean isVideo = false;
						isVideo = tempHdrStr.equals(dcChunkTag) ? true : false;
						// Limits the hex dump of an unexpected chunk id to one per call.
						boolean chunkLog = true;
						DXTdebug.debug_brian("aviBuffer.length:" + aviBuffer.length);
						while(true){
							// skip chunks until the first video frame
							if(isVideo){
								break;
							} else {
								DXTdebug.debug_brian("1. offset:" + offset + ", isVideo:" + isVideo
										+ ", tempLen:" + tempLen + ", tempHdrStr:" + tempHdrStr);
								offset += tempLen + 8;
								// Only the next chunk's 8-byte header has to fit before its id and
								// size are read.
								if (offset + 8 > aviBuffer.length) {
									needsMoreData = true;
									requiredDataLength = offset + 8;
									DXTdebug.debug_brian("2. needDataLen:" + requiredDataLength
											+ ", offset:" + offset + ", tempLen:" + tempLen);
									return;
								} 
								tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
								System.arraycopy(aviBuffer, offset, fcc_temp, 0, 4);
								tempHdrStr = new String(fcc_temp);
								
								if (!tempHdrStr.equals(dcChunkTag) 
									&& !tempHdrStr.equals(wbChunkTag) 
									&& !tempHdrStr.equals(junkTag)) {
									// Buffers of up to 5120 bytes are dumped as five fixed
									// 1024-byte slices; longer ones get 1024 bytes starting 512
									// before the unexpected chunk.
									if (aviBuffer.length <= 5120 && chunkLog) {
										DXTdebug.debug_brian("avi buffer[0-1023]: " + DXTdebug.byteToHexString(aviBuffer, 0, 1024));
										DXTdebug.debug_brian("avi buffer[1024-2047] : " + DXTdebug.byteToHexString(aviBuffer, 1024, 1024));
										DXTdebug.debug_brian("avi buffer[2048-3071]: " + DXTdebug.byteToHexString(aviBuffer, 2048, 1024));
										DXTdebug.debug_brian("avi buffer[3072-4095]: " + DXTdebug.byteToHexString(aviBuffer, 3072, 1024));
										DXTdebug.debug_brian("avi buffer[4096-5119] : " + DXTdebug.byteToHexString(aviBuffer, 4096 , 1024));
										chunkLog = false;
									} else if (chunkLog) {
										DXTdebug.debug_brian("avi buffer: " + DXTdebug.byteToHexString(aviBuffer, offset - 512, 1024));
										chunkLog = false;
									}
								}
								if(tempHdrStr.equals(dcChunkTag)){
									isVideo = true;
									// A frame is accepted only when its whole payload is buffered;
									// e.g. at offset 4000 with size 6000 the caller needs 10008
									// bytes.
									if (offset + 8 + tempLen > aviBuffer.length) {
										needsMoreData = true;
										requiredDataLength = offset + 8 + tempLen;
										DXTdebug.debug_brian("3. needDataLen:" + requiredDataLength
												+ ", offset:" + offset + ", tempLen:" + tempLen);
										return;
									} 
									break;
								}
							}
						}
	
						// Records the first video chunk's header offset and payload size, then
						// returns, so nothing after this frame is parsed.
						aviFile.moviList.playIndex = new MjpegPlayIndex(isVideo, offset, tempLen);
						return;
					} else {
						// INFO and other lists are not parsed
						offset += tempLen + 8;
					}
				} else if(tempHdrStr.equals(junkTag)){
					tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
					JunkChunk junkChunk = new JunkChunk(this, offset, tempLen);
					aviFile.junkChunks.add(junkChunk);
					offset += tempLen + 8;
				} else {
					// Unknown top-level chunks are logged and skipped by their stated size.
					DXTdebug.debug_Shun("tempHdrStr : " + tempHdrStr);
					tempLen = readLittleEndian(aviBuffer, offset + 4, 4);
					offset += tempLen + 8;
				}
			}
			// the buffer ends before the movi list
			needsMoreData = true;
			// offset + 20 is the least buffer length for which the scan loop would run again from
			// this offset.
			requiredDataLength = offset + 20;
		}
		
		return;
	}
	
	/**
	 * Expects buf to start at an index chunk's 8-byte header, followed by 16-byte entries of id,
	 * an unread word, offset and size; entries are read until the header's size is used up.
	 */
	public void parseIndex(byte[] buf){
		int chunkOffset = 0;
		int chunkSize = 0;
		String typeString;
		byte[] tmp = new byte[4];
		System.arraycopy(buf, chunkOffset, tmp, 0, 4);
		chunkSize = readLittleEndian(buf, chunkOffset + 4, 4);
		DXTdebug.debug_brian("idxLen:" + chunkSize);
		int offset = chunkOffset + 8;
		// An entry whose id is neither 00dc nor 01wb keeps the type of the entry before it; before
		// any match, entries count as audio.
		boolean video = false;
		while (chunkSize > 0) {
			System.arraycopy(buf, offset, tmp, 0, 4);
			typeString = new String(tmp);
			if (typeString.equals(dcChunkTag)) {
				video = true;
			} else if (typeString.equals(wbChunkTag)) {
				video = false;
			}
			int delta = readLittleEndian(buf, offset + 8, 4);
			int size = readLittleEndian(buf, offset + 12, 4);
			MjpegPlayIndex index = new MjpegPlayIndex(video, delta, size);
			if (video) {
				aviFile.indexTable.videoIndex.add(index);
			} else {
				// for audio stream
				index.offset += aviFile.moviList.offset + 8 + 8;
				aviFile.indexTable.audioIndex.add(index);
			}
			offset += 16;
			chunkSize -= 16;
		}
		// The lists aren't cleared first, so a second call appends to them.
		aviFile.indexTable.setParsed(true);
	}
	
	public boolean isMjpeg(){
		return mjpegDetected;
	}
	
	/**
	 * Builds the value from the highest byte down, shifting 8 bits per byte; e.g. bytes 10 27 00
	 * 00 with size 4 give 0x2710 = 10000. A 4-byte value with its top bit set comes out negative.
	 */
	final int readLittleEndian(byte[] buf, int offs, int size){
		int value = 0;
		for(int i = size - 1; i >= 0; i--){
			value <<= 8;
			value |= (buf[offs + i] & 0xff);
		}
		
		return value;
	}
}
