/*
 * Tests the packet classes and the AVI and RAW parsers on byte arrays the test builds itself, with
 * no device or Android runtime. The helpers at the end build those arrays. header writes DXT157, a
 * 1 and the command byte at offsets 0–7. chunk and insert build and splice RIFF chunks, and avi
 * takes a file from CameraStandIn.avi. Replies are read back through their getters, and requests
 * through getData() at fixed offsets. elements renders ElemIdInfo lists as id:hi/lo, so a whole
 * list compares in one assertion.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import camera.CameraStandIn;

import com.peldenex.wifi.api.MjpegPlayIndex;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The wire format (/tmp/decisions.md) and the AVI parser, on bytes the test builds. */
public class PacketTest {

	// ---- AVI ----

	@Test
	public void aviParserReadsHeadersIndexAndAudioOffsets() {
		// Frames of 1001, 2000 and 777 bytes. The odd sizes come back padded to 1002 and 778, as
		// in the sizes array.
		byte[] avi = avi(1001, 2000, 777);
		AviParser parser = new AviParser();
		parser.parseAvi(avi, true);

		assertFalse(parser.needsMoreData);
		assertTrue(parser.isMjpeg());
		// 100000 µs per frame is 10 frames a second.
		assertEquals(100000, parser.aviFile.hdrlList.mainHeader.microSecPerFrame);
		assertEquals(3, parser.aviFile.hdrlList.mainHeader.totalFrames);
		assertEquals(320, parser.aviFile.hdrlList.mainHeader.width);
		assertEquals(240, parser.aviFile.hdrlList.mainHeader.height);
		// Stream 1 is the audio stream: 32000 samples a second, mono, 16-bit.
		AudioFormat audio = ((StreamList) parser.aviFile.hdrlList.streams.get(1)).audioFormat;
		assertEquals(32000, audio.samplesPerSec);
		assertEquals(1, audio.channelCount);
		assertEquals(16, audio.bitsPerSample);
		int movi = indexOf(avi, "movi", 0);
		// The offset points at the LIST header, whose tag and size take the 8 bytes before the
		// movi tag.
		assertEquals(movi - 8, parser.aviFile.moviList.offset);
		// The first frame's chunk: the header right after "movi", the JPEG padded to an even size.
		assertEquals(movi + 4, parser.aviFile.moviList.playIndex.offset);
		assertEquals(1002, parser.aviFile.moviList.playIndex.len);

		// idx1 is searched from movi on, and the parser gets the bytes from that tag to the file's
		// end.
		int idx1 = indexOf(avi, "idx1", movi);
		parser.parseIndex(Arrays.copyOfRange(avi, idx1, avi.length));
		assertTrue(parser.aviFile.indexTable.isParsed());
		List<?> video = parser.aviFile.indexTable.videoIndex, sound = parser.aviFile.indexTable.audioIndex;
		assertEquals(3, video.size());
		assertEquals(3, sound.size());
		int[] sizes = {1002, 2000, 778};
		for (int i = 0; i < 3; i++) {
			// Video offsets stay relative to "movi"; audio ones become the file position of the PCM.
			MjpegPlayIndex frame = (MjpegPlayIndex) video.get(i), pcm = (MjpegPlayIndex) sound.get(i);
			assertEquals("00dc", tag(avi, movi + frame.offset));
			assertEquals(sizes[i], frame.len);
			assertEquals("01wb", tag(avi, pcm.offset - 8));
			// 32000 samples × 2 bytes × 0.1 s = 6400, one frame's worth of PCM at 10 frames a
			// second.
			assertEquals(6400, pcm.len);
			// The int just before the PCM is the chunk's size field.
			assertEquals(pcm.len, ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN).getInt(pcm.offset - 4));
		}
	}

	@Test
	public void aviParserAsksForTheRestOfACutFile() {
		byte[] avi = avi(1001, 2000);
		AviParser headers = new AviParser();
		// 200 bytes end before movi.
		headers.parseAvi(Arrays.copyOf(avi, 200), false);
		assertTrue(headers.needsMoreData);
		assertEquals(indexOf(avi, "movi", 0) - 8, headers.requiredDataLength); // the end of hdrl
		assertNull(headers.aviFile.moviList);

		// A movi that starts with a JUNK chunk: the first frame must be there whole.
		int movi = indexOf(avi, "movi", 0);
		// Splices a 12-byte JUNK chunk (tag, size 4, four body bytes) after the movi tag. This
		// moves the first frame chunk from movi + 4 to movi + 16.
		byte[] junk = ByteBuffer.allocate(avi.length + 12).put(avi, 0, movi + 4).put("JUNK".getBytes())
				.put(new byte[] {4, 0, 0, 0, 0, 0, 0, 0}).put(avi, movi + 4, avi.length - movi - 4).array();
		AviParser frame = new AviParser();
		frame.parseAvi(Arrays.copyOf(junk, movi + 16 + 500), false);
		assertTrue(frame.needsMoreData);
		// With 500 bytes past that point, it asks for the frame's 8-byte header plus 1002 bytes.
		assertEquals(movi + 16 + 8 + 1002, frame.requiredDataLength);
		AviParser whole = new AviParser();
		whole.parseAvi(Arrays.copyOf(junk, frame.requiredDataLength), false);
		assertFalse(whole.needsMoreData);
		assertEquals(movi + 16, whole.aviFile.moviList.playIndex.offset);

		// Large JUNK padding before movi: a buffer that ends inside it asks for more, up to a play index.
		byte[] padded = insert(avi, movi - 8, chunk("JUNK", new String(new byte[4000])));
		AviParser cut = new AviParser();
		cut.parseAvi(Arrays.copyOf(padded, movi + 100), false);
		assertTrue(cut.needsMoreData);
		AviParser rest = new AviParser();
		rest.parseAvi(Arrays.copyOf(padded, cut.requiredDataLength), false);
		assertFalse(rest.needsMoreData);
		assertEquals(movi + 4008 + 4, rest.aviFile.moviList.playIndex.offset);
	}

	/**
	 * The timeout turns a parser that stops advancing into a failure rather than a hang.
	 */
	@Test(timeout = 10000)
	public void aviParserStepsOverChunksItDoesNotRead() {
		byte[] avi = avi(1001, 2000);
		// A date chunk in hdrl (its size added to hdrl's), then an INFO list and another chunk before movi.
		byte[] date = chunk("IDIT", "MON JAN 01 00:00:00 2024\n\0");
		byte[] extra = insert(avi, 88, date);
		ByteBuffer hdrl = ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 16 is hdrl's LIST size, after four 4-byte fields: RIFF tag, RIFF size, AVI tag
		// and LIST tag. Enlarging it keeps the date chunk inside hdrl.
		hdrl.putInt(16, hdrl.getInt(16) + date.length);
		int movi = indexOf(extra, "movi", 0) - 8;
		// Both inserts land at the movi LIST, the outer one in front, giving IDIT, then the INFO
		// list, then movi.
		extra = insert(insert(extra, movi, chunk("LIST", "INFOISFT\6\0\0\0DvCam\0")), movi, chunk("IDIT", "2024"));
		AviParser parser = new AviParser();
		parser.parseAvi(extra, true);
		assertFalse(parser.needsMoreData);
		// Still only the video and audio streams.
		assertEquals(2, parser.aviFile.hdrlList.streams.size());
		assertEquals(indexOf(extra, "movi", 0) + 4, parser.aviFile.moviList.playIndex.offset);
	}

	@Test
	public void aviDurationUsesTheExactFrameRate() {
		ByteBuffer b = ByteBuffer.wrap(avi(1001)).order(ByteOrder.LITTLE_ENDIAN);
		int strh = indexOf(b.array(), "strh", 0) + 8;
		// Offset 48 is avih's fifth int, the frame count, and strh + 20 and + 24 hold scale and
		// rate. 3000 × 1001 / 30000 = 100.1 s, read as 100, while avih's 100000 µs a frame would
		// give 300.
		b.putInt(48, 3000).putInt(strh + 20, 1001).putInt(strh + 24, 30000); // 3000 frames at 29.97 a second
		AviParser parser = new AviParser();
		parser.parseAvi(b.array(), true);
		assertEquals(100, parser.aviFile.hdrlList.getDurationSeconds());
		// Rate 1 over scale 2 is half a frame a second, so 3000 frames take 6000 s. The parser
		// object is reused.
		b.putInt(strh + 20, 2).putInt(strh + 24, 1); // half a frame a second
		parser.parseAvi(b.array(), true);
		assertEquals(6000, parser.aviFile.hdrlList.getDurationSeconds());
	}

	// ---- RAW ----

	@Test
	public void rawParserReadsAJpegPreviewGivenInShorts() throws IOException {
		// A TIFF whose JPEG offset (513) and length (514) are SHORT values held in their entries.
		ByteBuffer tiff = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).put("II*\0".getBytes()).putInt(8);
		// A little-endian header with its IFD at 8, then 2 entries of tag, type 3 (SHORT), count 1
		// and value. Each SHORT sits in the first two bytes of its 4-byte value field.
		tiff.putShort((short) 2).putShort((short) 513).putShort((short) 3).putInt(1).putInt(300);
		tiff.putShort((short) 514).putShort((short) 3).putInt(1).putInt(1234);
		// Every call on this FsFile answers 64L, the TIFF buffer's length.
		FsFile file = (FsFile) Proxy.newProxyInstance(FsFile.class.getClassLoader(), new Class<?>[] { FsFile.class },
				(proxy, method, args) -> 64L);
		RawParser raw = new RawParser(tiff, file);
		assertTrue(raw.hasImage());
		assertEquals(300, raw.imageOffset);
		assertEquals(1234, raw.imageLength);
	}

	// ---- replies ----

	@Test
	public void cardInfoReadsItsFieldsAndElements() {
		// Model GPDV6624 plus three entries given as id, hi, lo.
		byte[] reply = cardInfo("GPDV6624", new int[][] { { 112, 0, 1 }, { 107, 0, 5 }, { 142, 1, 0 } });
		CardInfoPacket card = new CardInfoPacket(reply, reply.length);
		assertTrue(card.isValid());
		assertEquals("127.0.0.1", card.getIp());
		assertEquals("02:00:5E:10:00:81", card.getMac());
		// The reply holds STVer 3.1.2, which the getter returns without its first two characters.
		assertEquals("Ver 3.1.2", card.getFirmwareVersion());
		assertEquals(3, card.getMajorVersion());
		// 0xF0000000 comes back as a positive long, so the capacity is read unsigned.
		assertEquals(0xF0000000L, card.getSdCapacity());
		assertTrue(card.isSdReady());
		assertEquals("DualCam-5", card.getProductName());
		// Model GPDV6624 reads 0; without a 121 entry, 121 and 122 are added as 255 (not fitted).
		assertEquals("0:0/0 112:0/1 107:0/5 142:1/0 121:0/255 122:0/255", elements(card.getElements()));

		byte[] other = cardInfo("OTHER123", new int[][] { { 121, 0, 1 }, { 122, 0, 2 } });
		assertEquals("0:0/1 121:0/1 122:0/2", elements(new CardInfoPacket(other, other.length).getElements()));

		// A reply cut inside an entry keeps the entries before it.
		assertEquals("0:0/0 112:0/1 121:0/255 122:0/255",
				elements(new CardInfoPacket(reply, reply.length - 6).getElements()));
		// 41 bytes end right after the capacity at 37–40.
		assertFalse(new CardInfoPacket(reply, 41).isValid());
	}

	@Test
	public void dvQueryReadsItsElementList() {
		// Byte 11 gives 3 entries from offset 12, each an id, a length and 1 or 2 value bytes. A
		// 1-byte value reads as lo with hi 0, as 83 shows.
		byte[] reply = header(64, 68);
		reply[8] = 1;
		reply[11] = 3;
		byte[] entries = { 82, 2, 25, 12, 83, 1, 17, 84, 2, (byte) 0xFF, 30 };
		System.arraycopy(entries, 0, reply, 12, entries.length);
		assertTrue(new DvQueryPacket(reply, reply.length).isValid());
		assertEquals("82:25/12 83:0/17 84:255/30", elements(new DvQueryPacket(reply, reply.length).getElements()));
		// 22 bytes hold 82 (12–15) and 83 (16–18). Entry 84 needs bytes 19–22, so it is dropped.
		assertEquals("82:25/12 83:0/17", elements(new DvQueryPacket(reply, 22).getElements()));
		reply[9] = 1; // a refusal carries no list
		assertEquals("", elements(new DvQueryPacket(reply, reply.length).getElements()));
	}

	@Test
	public void dataRepliesReadTheirFields() {
		// A live-view piece (cmd 66) and a sector reply (cmd 4); fields little-endian, beyond 16 bits.
		ByteBuffer block = ByteBuffer.wrap(header(24 + 100, 66)).order(ByteOrder.LITTLE_ENDIAN);
		// 0x35 splits into status high 3 and low 5. Byte 19 is the subcommand and bytes 20–23 the
		// transfer id.
		block.putInt(8, 70000).putShort(12, (short) 2).putShort(14, (short) 24).putShort(16, (short) 100)
				.put(18, (byte) 0x35).put(19, (byte) 1).putInt(20, 0x12345);
		DataBlockPacket piece = new DataBlockPacket(block.array(), 124);
		assertTrue(piece.isValid());
		assertEquals(70000, piece.getLba());
		assertEquals(2, piece.getCount());
		assertEquals(24, piece.getDataOffset());
		assertEquals(100, piece.getDataLength());
		assertEquals(3, piece.getStatusHigh());
		assertEquals(5, piece.getStatusLow());
		assertEquals(1, piece.getSubCommand());
		assertEquals(0x12345, piece.getTransferId());
		// 23 bytes end before the data offset of 24.
		assertFalse(new DataBlockPacket(block.array(), 23).isValid());

		// 14 sectors × 512 = 7168 data bytes after a 52-byte header.
		ByteBuffer sectors = ByteBuffer.wrap(header(52 + 7168, 4)).order(ByteOrder.LITTLE_ENDIAN);
		sectors.putInt(8, 1000000).putShort(12, (short) 14).putShort(14, (short) 52)
				.putShort(16, (short) 7168).putInt(18, 65535);
		DataResponsePacket response = new DataResponsePacket(sectors.array(), 52 + 7168);
		assertTrue(response.isValid());
		assertEquals(1000000, response.getLba());
		assertEquals(14, response.getCount());
		assertEquals(52, response.getDataOffset());
		assertEquals(7168, response.getDataLength());
		assertEquals(65535, response.getTransferId());
		assertFalse(new DataResponsePacket(sectors.array(), 41).isValid());

		// New data (cmd 9): the changer's address, then a big-endian serial.
		ByteBuffer news = ByteBuffer.wrap(header(20, 9));
		// This buffer keeps ByteBuffer's default big-endian order.
		news.put(8, (byte) 192).put(9, (byte) 168).put(10, (byte) 1).put(11, (byte) 254).putLong(12, 0x18CF0A1B2C3L);
		NewDataPacket newData = new NewDataPacket(news.array(), 20);
		assertEquals("192.168.1.254", newData.getAddress());
		assertEquals(0x18CF0A1B2C3L, newData.getSerialNumber());
	}

	@Test
	public void badHeadersAreRefused() {
		byte[] good = header(8, 4);
		// An 8-byte header alone passes. Each copy below breaks one part: magic byte 5, the
		// length, the command byte, the type byte.
		assertTrue(PacketUtil.isValid(new DataResponsePacket(good, 8)));
		byte[] magic = good.clone();
		magic[5] = '8';
		assertFalse(PacketUtil.isValid(new DataResponsePacket(magic, 8)));
		assertFalse(PacketUtil.isValid(new DataResponsePacket(Arrays.copyOf(good, 7), 7)));
		byte[] command = good.clone();
		command[7] = (byte) 0xFF;
		assertFalse(PacketUtil.isValid(new DataResponsePacket(command, 8)));
		byte[] type = good.clone();
		type[6] = (byte) 0xFF;
		assertFalse(PacketUtil.isValid(new DataResponsePacket(type, 8)));
	}

	// ---- requests ----

	@Test
	public void requestsHaveTheirLayout() throws IOException {
		ReadDataPacket read = new ReadDataPacket(true);
		// The first nextTransferId yields 2, as checked at offset 48.
		read.setMaxLba(131071);
		read.nextTransferId();
		read.setLba(70000);
		read.setCount(14);
		// Wrapped once, so the later checks rely on the setters writing into this same array.
		ByteBuffer bytes = ByteBuffer.wrap(read.getData()).order(ByteOrder.LITTLE_ENDIAN);
		assertHeader(read.getData(), 52, 4);
		assertEquals(70000, bytes.getInt(8));
		assertEquals(14, bytes.getInt(12));
		assertEquals(2, bytes.getInt(48));
		// Near the card's end the count is cut to the last sector; an lba past it is not taken.
		read.setLba(131065);
		read.setCount(14);
		assertEquals(7, bytes.getInt(12));
		read.setLba(131072);
		assertEquals(131065, bytes.getInt(8));
		// 65534 calls from 2 reach 65536, which wraps to 0, so the id stays within 16 bits.
		for (int i = 2; i < 65536; i++)
			read.nextTransferId();
		assertEquals(0, bytes.getInt(48));

		SetElemPacket set = new SetElemPacket(1, 112, 0, 2);
		assertHeader(set.getData(), 52, 67);
		// Bytes 8–13 of the element request.
		assertArrayEquals(new byte[] { 1, 81, 0, 112, 0, 2 }, Arrays.copyOfRange(set.getData(), 8, 14));
		SetElemPacket lock = new SetElemPacket(6, 0, 0, 0);
		lock.setLocked(true);
		// Locking puts 0xAA in byte 9.
		assertEquals((byte) 0xAA, lock.getData()[9]);

		QueryElemPacket query = new QueryElemPacket(1, 80, 5, 6);
		assertHeader(query.getData(), 52, 68);
		// The last two arguments, 5 and 6, are not sent: bytes 12 and 13 stay zero.
		assertArrayEquals(new byte[] { 1, 81, (byte) 0x80, 80, 0, 0 }, Arrays.copyOfRange(query.getData(), 8, 14));

		AuthenticatePacket login = new AuthenticatePacket("admin", "secret");
		assertHeader(login.getData(), 48, 17);
		// Bytes 14 and 15 hold the lengths. The user starts at 16, ended by a zero at 21, and the
		// password starts at 32.
		assertEquals(5, login.getData()[14]);
		assertEquals(6, login.getData()[15]);
		assertEquals("admin", new String(login.getData(), 16, 5));
		assertEquals(0, login.getData()[21]);
		assertEquals("secret", new String(login.getData(), 32, 6));
	}

	@Test
	public void wifiInfoBytesBothWays() throws IOException {
		// A 103-byte block: IPv4 at 0–3, channel at 4, SSID length at 5 with the SSID from 6, and
		// key length at 38 with the key from 39.
		byte[] blob = new byte[103];
		blob[0] = (byte) 192;
		blob[1] = (byte) 168;
		blob[2] = 1;
		blob[3] = (byte) 254;
		blob[4] = 11;
		blob[5] = 7;
		// CamAPé is 7 bytes in UTF-8, since é takes two, matching the length at 5.
		System.arraycopy("CamAP\u00e9".getBytes(StandardCharsets.UTF_8), 0, blob, 6, 7);
		blob[38] = 8;
		System.arraycopy("12345678".getBytes(), 0, blob, 39, 8);
		byte[] reply = new byte[48 + 103];
		System.arraycopy(blob, 0, reply, 48, 103);

		// Read from offset 48 of the reply. getData gives back exactly the 103-byte block.
		WiFiInfo info = new WiFiInfo(reply, 48);
		assertEquals("192.168.1.254", info.getIP());
		assertEquals(11, info.getChannel());
		assertEquals("CamAP\u00e9", info.getApSSID().getName());
		assertEquals("12345678", info.getApSSID().getKey());
		assertArrayEquals(blob, info.getData());

		info.setIP("10.0.3.1");
		info.setChannel(6);
		info.setApSSID(new com.peldenex.wifi.protocol.WiFiInfoSSID("Car", ""));
		byte[] changed = info.getData();
		// The setters rewrite IP, channel, SSID length 3 and Car, and the empty key leaves length
		// 0 at 38.
		assertArrayEquals(new byte[] { 10, 0, 3, 1, 6, 3, 'C', 'a', 'r' }, Arrays.copyOf(changed, 9));
		assertEquals(0, changed[38]);
		try {
			// 300 is above 255, so setIP throws and the earlier IP stays.
			info.setIP("10.0.300.1");
			fail("an octet above 255");
		} catch (IOException expected) {
			assertEquals("10.0.3.1", info.getIP());
		}
		// A length byte past its slot is cut to the slot.
		blob[5] = (byte) 200;
		// The slot from 6 to 38 holds 32 bytes, so length 200 reads as 32.
		assertEquals(32, new WiFiInfo(blob, 0).getApSSID().getName().getBytes(StandardCharsets.UTF_8).length);
	}

	// ---- bytes ----

	/** A small AVI as the camera writes it, with frames of these sizes (not decoded here). */
	static byte[] avi(int... frameSizes) {
		List<byte[]> frames = new ArrayList<>();
		for (int size : frameSizes)
			frames.add(new byte[size]);
		return CameraStandIn.avi(frames, 320, 240, 10);
	}

	/** A RIFF chunk: the tag, the body's length, the body. */
	private static byte[] chunk(String tag, String body) {
		// ISO-8859-1 turns each char into one byte, so 4000 NUL chars give 4000 bytes. The body is
		// not padded to an even size.
		byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
		return ByteBuffer.allocate(8 + b.length).order(ByteOrder.LITTLE_ENDIAN).put(tag.getBytes()).putInt(b.length).put(b)
				.array();
	}

	/**
	 * Copies data up to byte offset at, then part, then the rest of data.
	 */
	private static byte[] insert(byte[] data, int at, byte[] part) {
		return ByteBuffer.allocate(data.length + part.length).put(data, 0, at).put(part).put(data, at, data.length - at)
				.array();
	}

	private static byte[] header(int length, int command) {
		byte[] d = new byte[length];
		System.arraycopy("DXT157".getBytes(), 0, d, 0, 6);
		d[6] = 1;
		d[7] = (byte) command;
		return d;
	}

	private static void assertHeader(byte[] data, int length, int command) {
		assertEquals(length, data.length);
		assertEquals("DXT157", new String(data, 0, 6));
		assertEquals(1, data[6]);
		assertEquals(command, data[7]);
	}

	/** The card-info reply of decisions.md, with the model entry (id 0) first. */
	private static byte[] cardInfo(String model, int[][] entries) {
		// Command 1 in a 512-byte buffer, trimmed on return to the bytes written.
		ByteBuffer b = ByteBuffer.wrap(header(512, 1)).order(ByteOrder.LITTLE_ENDIAN);
		b.position(14);
		// IPv4 and MAC from offset 14, then the version text ending at 35.
		b.put(new byte[] { 127, 0, 0, 1, 2, 0, 0x5E, 0x10, 0, (byte) 0x81 }).put("STVer 3.1.2".getBytes());
		b.position(37);
		// Capacity at 37, a zero, name length 7, the name and a zero. After that comes the entry
		// count, which includes the model entry.
		b.putInt(0xF0000000).put((byte) 0).put((byte) 7).put("DualCam".getBytes()).put((byte) 0);
		b.put((byte) (entries.length + 1)).put((byte) 0).put((byte) 8).put(model.getBytes());
		// Every entry is written with length 2: id, 2, hi, lo.
		for (int[] e : entries)
			b.put((byte) e[0]).put((byte) 2).put((byte) e[1]).put((byte) e[2]);
		return Arrays.copyOf(b.array(), b.position());
	}

	private static String elements(List<?> list) {
		StringBuilder s = new StringBuilder();
		for (Object o : list) {
			ElemIdInfo e = (ElemIdInfo) o;
			// Pairs are joined by single spaces.
			s.append(s.length() == 0 ? "" : " ").append(e.getId()).append(':').append(e.getHiValue()).append('/')
					.append(e.getLoValue());
		}
		return s.toString();
	}

	/**
	 * Decodes 4 bytes with the platform charset, enough for the ASCII tags searched.
	 */
	private static String tag(byte[] data, int at) {
		return new String(data, at, 4);
	}

	/**
	 * The first match at or after from, or -1 when the tag is absent.
	 */
	private static int indexOf(byte[] data, String tag, int from) {
		for (int i = from; i + 4 <= data.length; i++)
			if (tag(data, i).equals(tag))
				return i;
		return -1;
	}
}
