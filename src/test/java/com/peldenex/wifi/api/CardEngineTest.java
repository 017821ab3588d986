package com.peldenex.wifi.api;

import static com.peldenex.wifi.api.TestCamera.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import camera.CameraStandIn;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The card paths under the file screens: lost replies, streamability, seeking. */
@RunWith(RobolectricTestRunner.class)
public class CardEngineTest {
	/**
	 * Created in setUp and closed in tearDown, so drop rates and files one test adds stay out of
	 * the next.
	 */
	private CameraStandIn camera;
	private final List<Message> messages = new ArrayList<>();
	/**
	 * Runs on the main looper, so messages only land in the list while TestCamera.waitFor idles
	 * that looper.
	 */
	private final Handler recorder = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the looper recycles a Message after handleMessage returns,
			// which would clear what, arg1 and obj in a stored reference.
			Message copy = new Message();
			copy.copyFrom(msg);
			messages.add(copy);
		}
	};

	@Before
	public void setUp() throws Exception {
		camera = TestCamera.start();
		// setUp waits up to 30 s for isCardConnected, so every test begins connected.
		DxtWiFi.startSDCard(RuntimeEnvironment.getApplication(), DxtWiFi.LIB_MODE_WCVR_DUAL);
		waitFor("the camera", 30000, () -> DxtWiFi.sdCard.isCardConnected());
	}

	@After
	public void tearDown() {
		TestCamera.stop(camera);
	}

	/** The bytes of DCIM/100MEDIA/name on the stand-in's own card image. */
	public static byte[] cardFile(CameraStandIn camera, String name) throws Exception {
		// Reads the private disk field and opens it read-only, so the bytes come from the card
		// itself and not through the engine. The lock on disk keeps this read apart from other
		// code that synchronizes on the same device, as putOnCard does.
		Field field = CameraStandIn.class.getDeclaredField("disk");
		field.setAccessible(true);
		BlockDevice disk = (BlockDevice) field.get(camera);
		synchronized (disk) {
			FsFile file = FatFileSystem.read(disk, true).getRoot().getEntry("DCIM").getDirectory().getEntry("100MEDIA")
					.getDirectory().getEntry(name).getFile();
			ByteBuffer bytes = ByteBuffer.allocate((int) file.getLength());
			file.read(0, bytes);
			return bytes.array();
		}
	}

	private FsDirectory mountMedia() throws Exception {
		// Logs in, waits up to 30 s for getRootDirectory to turn non-null, then walks to
		// DCIM/100MEDIA, the folder every test reads from.
		DxtWiFi.sdCard.start("admin", "admin", "WCVRDUAL");
		waitFor("the card's root", 30000, () -> DxtWiFi.sdCard.getRootDirectory() != null);
		return DxtWiFi.sdCard.getRootDirectory().getEntry("DCIM").getDirectory().getEntry("100MEDIA").getDirectory();
	}

	/**
	 * The what codes of the recorded messages, in arrival order.
	 */
	private List<Integer> whats() {
		List<Integer> whats = new ArrayList<>();
		for (Message m : messages)
			whats.add(m.what);
		return whats;
	}

	/** MainMenu's scan thread, which has no looper, starts the engine again once it was closed. */
	@Test
	public void theEngineStartsAgainFromAThreadWithNoLooper() throws Exception {
		// Closes the engine first, so startSDCard must build it again. Any exception from the
		// plain Thread lands in failure[0], and join makes that slot final before the assert.
		DxtWiFi.sdCard.closeDevice();
		Throwable[] failure = new Throwable[1];
		Thread scan = new Thread(() -> DxtWiFi.startSDCard(RuntimeEnvironment.getApplication(), DxtWiFi.LIB_MODE_WCVR_DUAL), "Monitor");
		scan.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		scan.start();
		scan.join();
		assertNull(failure[0]);
		waitFor("the camera again", 30000, () -> DxtWiFi.sdCard.isCardConnected());
	}

	@Test
	public void lostSectorRepliesAreAskedForAgain() throws Exception {
		FsDirectoryEntry video = mountMedia().getEntry("VID_0006.AVI");
		// With 30% of replies dropped, the bytes below only match if lost sector requests are sent
		// again.
		camera.setDropPercent(30);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DxtWiFi.sdCard.writeFileTo(out, video, 0, 20 * 512); // 20 sector requests
		byte[] expected = cardFile(camera, "VID_0006.AVI");
		// 20 × 512 = 10240 bytes, compared with the start of the file on the card image.
		assertArrayEquals(java.util.Arrays.copyOf(expected, 20 * 512), out.toByteArray());
	}

	@Test
	public void onlyMjpegAvisAndMp4sWithTheirIndexFirstCanStream() throws Exception {
		FsDirectory media = mountMedia();
		DxtWiFi.sdCard.addFileHandler(recorder);
		// The answers are expected in the order asked: arg1 1 for the AVI and the MP4, and 0 for
		// the JPG.
		String[] names = { "VID_0004.AVI", "VID_0005.MP4", "IMG_0001.JPG" };
		for (String name : names)
			DxtWiFi.sdCard.checkAviStreamability(media.getEntry(name));
		waitFor("three answers", 30000, () -> messages.size() == 3);
		for (int i = 0; i < 3; i++) {
			assertEquals(DxtWiFi.FILE_MSG_VIDEO_STREAMING_CAPABILITY, messages.get(i).what);
			assertEquals(names[i], ((FsDirectoryEntry) messages.get(i).obj).getName());
			assertEquals(names[i], i < 2 ? 1 : 0, messages.get(i).arg1);
		}
	}

	@Test
	public void aSeekMovesThePreviewOn() throws Exception {
		FsDirectoryEntry video = mountMedia().getEntry("VID_0006.AVI");
		DxtWiFi.sdCard.addFileHandler(recorder);
		DxtWiFi.sdCard.checkAviStreamability(video);
		waitFor("the check", 30000, () -> !messages.isEmpty());
		messages.clear();
		// The frame count is read only after the check's message has arrived, and is expected to
		// be 110.
		DxtWiFi.sdCard.setmjpgPlayHandler(recorder);
		assertEquals(110, DxtWiFi.sdCard.getMjpgTotalFrame());
		DxtWiFi.sdCard.changeMjpeg(101); // asked for before the first frame is shown
		DxtWiFi.sdCard.playMjpeg(video, 0, 2, 1, false);
		// Here what 2 carries a MjpegPreviewInfo per shown frame and what 3 marks the end. With
		// these play arguments the index moves by 4, so the seek to 101 gives 101, 105 and 109,
		// while 113 is past frame 109, the last of 110.
		waitFor("the end", 20000, () -> whats().contains(3));
		List<Integer> frames = new ArrayList<>();
		for (Message m : messages)
			if (m.what == 2)
				frames.add(((MjpegPreviewInfo) m.obj).getIndex());
		assertEquals(List.of(101, 105, 109), frames);
	}

	// ---- failures that the engine's threads must end and report ----

	/** A dump of a buffer filled below its capacity, in every mode, leaves the caller's view as it was. */
	@Test
	public void aBufferFilledBelowItsCapacityIsDumpedInEveryMode() {
		// small has position 0 and limit 40 under capacity 100, and large has 1000 and 1500 under
		// 2048. Every mode must leave all four values as they were.
		ByteBuffer small = ByteBuffer.allocate(100), large = ByteBuffer.allocate(2048);
		small.limit(40);
		large.limit(1500).position(1000);
		for (int mode = DXTdebug.SHOW_MODE_ALL; mode <= DXTdebug.SHOW_MODE_FIRST_512BYTE; mode++) {
			DXTdebug.printByteBufferData(mode, small);
			DXTdebug.printByteBufferData(mode, large);
			assertEquals(List.of(0, 40, 1000, 1500), List.of(small.position(), small.limit(), large.position(), large.limit()));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, where bytes that are no picture give null
	public void aLiveFrameThatDoesNotDecodeIsCountedLostAndNotShown() throws Exception {
		// Swaps each frame in the CameraStandIn's private liveFrames list for 3000 zero bytes.
		List<byte[]> frames = standIn("liveFrames");
		for (int i = 0; i < frames.size(); i++)
			frames.set(i, new byte[3000]);
		DxtWiFi.sdCard.setLiveViewHandler(recorder);
		DxtWiFi.sdCard.startLiveView();
		// Once more than two frames are counted incomplete, no what 0 may have reached the
		// live-view handler.
		waitFor("lost frames", 10000, () -> DxtWiFi.sdCard.getIncompleteJpegFrames() > 2);
		DxtWiFi.sdCard.stopLiveView();
		assertFalse(whats().contains(0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aThumbnailThatDoesNotDecodeLetsTheNextOneLoad() throws Exception {
		// Written before mountMedia, so the listing holds the file. Its frames give no thumbnail,
		// so the wait can only end on the thumbnail of VID_0004.AVI, queued after it.
		putOnCard("VID_0100.AVI", emptyEndedAvi());
		FsDirectory media = mountMedia();
		DxtWiFi.sdCard.addDirectoryHandler(recorder);
		DxtWiFi.sdCard.loadAviJpg(media.getEntry("VID_0100.AVI"));
		DxtWiFi.sdCard.loadAviJpg(media.getEntry("VID_0004.AVI"));
		waitFor("the second thumbnail", 30000, () -> whats().contains(DxtWiFi.DIRECTORY_MSG_THUMBNAIL));
	}

	@Test
	public void anAviWhoseLastIndexEntryIsEmptyPlaysToItsEnd() throws Exception {
		putOnCard("VID_0100.AVI", emptyEndedAvi());
		DxtWiFi.sdCard.playMjpeg(checked("VID_0100.AVI"), 0, 2, 1, false); // frames 0 and 4
		waitFor("the card's end", 20000, () -> whats().contains(3));
		messages.clear();
		// The same bytes are then played from the cache directory. prepareLocalMjpg comes before
		// playLocalMjpeg, and the clear above makes the second wait need a new what 3.
		File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "VID_0100.AVI");
		Files.write(local.toPath(), emptyEndedAvi());
		DxtWiFi.sdCard.prepareLocalMjpg(local);
		DxtWiFi.sdCard.playLocalMjpeg(local, 0, 1, 1, false);
		waitFor("the local end", 20000, () -> whats().contains(3));
	}

	@Test
	public void aPlayWhoseIndexSearchWasCancelledPlaysNextTime() throws Exception {
		FsDirectoryEntry video = checked("VID_0004.AVI");
		DxtWiFi.sdCard.cancelFileLoading(video); // reaches the search for the index
		DxtWiFi.sdCard.playMjpeg(video, 0, 2, 1, false);
		// The second play is the one expected to reach what 3.
		DxtWiFi.sdCard.playMjpeg(video, 0, 2, 1, false);
		waitFor("the end", 20000, () -> whats().contains(3));
	}

	@Test
	public void aPlayWhoseIndexCannotBeReadSaysSo() throws Exception {
		FsDirectoryEntry video = checked("VID_0004.AVI");
		// Every reply is dropped after the check, so the play cannot read the index and must post
		// what 0.
		camera.setDropPercent(100);
		DxtWiFi.sdCard.playMjpeg(video, 0, 2, 1, false);
		waitFor("the failure", 30000, () -> whats().contains(0));
	}

	@Test
	public void aLoadedFileIsSavedWholeAndAFailedLoadSaysSoAndLeavesNoPart() throws Exception {
		FsDirectory media = mountMedia();
		// Loaded files are saved here with a leading underscore, as the assertions expect.
		File folder = new File(Environment.getExternalStorageDirectory(), "WCVRDUAL");
		DxtWiFi.sdCard.loadFile(media.getEntry("IMG_0001.JPG"), recorder, 0);
		waitFor("the load", 30000, () -> !messages.isEmpty());
		// Exactly one message, the completion, and the saved copy equals the card's bytes.
		assertEquals(List.of(DxtWiFi.FILE_MSG_LOADING_COMPLETE), whats());
		assertArrayEquals(cardFile(camera, "IMG_0001.JPG"), Files.readAllBytes(new File(folder, "_IMG_0001.JPG").toPath()));
		messages.clear();
		// With all replies dropped, the load must end in one error message and leave no
		// _IMG_0002.JPG behind.
		camera.setDropPercent(100);
		DxtWiFi.sdCard.loadFile(media.getEntry("IMG_0002.JPG"), recorder, 0);
		waitFor("the failure", 30000, () -> !messages.isEmpty());
		assertEquals(List.of(DxtWiFi.FILE_MSG_LOADING_ERROR), whats());
		assertFalse(new File(folder, "_IMG_0002.JPG").exists());
	}

	/** The entry, checked as SDBrowser does before it opens the player, with the player's handler set. */
	private FsDirectoryEntry checked(String name) throws Exception {
		FsDirectoryEntry video = mountMedia().getEntry(name);
		DxtWiFi.sdCard.addFileHandler(recorder);
		DxtWiFi.sdCard.checkAviStreamability(video);
		waitFor("the check", 30000, () -> !messages.isEmpty());
		// Removed so later file messages stay out of the player's list, which starts empty.
		DxtWiFi.sdCard.removeFileHandler(recorder);
		messages.clear();
		DxtWiFi.sdCard.setmjpgPlayHandler(recorder);
		return video;
	}

	/** Five frames of zeroes, which are no pictures, and the last video entry of the index empty. */
	private static byte[] emptyEndedAvi() {
		List<byte[]> frames = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			frames.add(new byte[600]);
		byte[] avi = CameraStandIn.avi(frames, 320, 240, 10);
		// The index sits at the file's end, so this little-endian int, 20 bytes before the end,
		// falls inside it.
		ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN).putInt(avi.length - 20, 0); // its size
		return avi;
	}

	@SuppressWarnings("unchecked")
	private <T> T standIn(String name) throws Exception {
		Field field = CameraStandIn.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(camera);
	}

	/** Records a file into DCIM/100MEDIA of the stand-in's card, before the app mounts it. */
	private void putOnCard(String name, byte[] data) throws Exception {
		BlockDevice disk = standIn("disk");
		synchronized (disk) {
			// Opened writable. File, directory and file system are flushed in that order, so the
			// new entry and its data reach the device before the app mounts the card.
			FatFileSystem fs = FatFileSystem.read(disk, false);
			FsDirectory media = fs.getRoot().getEntry("DCIM").getDirectory().getEntry("100MEDIA").getDirectory();
			FsFile file = media.addFile(name).getFile();
			file.write(0, ByteBuffer.wrap(data));
			file.flush();
			media.flush();
			fs.flush();
		}
	}
}
