package com.peldenex.wcvrdual;

import static com.peldenex.wifi.api.TestCamera.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.CameraStandIn;

import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.api.TestCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/** Jobs 18-21: the phone's own files, from FolderMenu's localFileButton. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
	/**
	 * The current time cut down to whole seconds, e.g. 12345 ms becomes 12000 ms. Every
	 * modification time set from it, and the 1000 ms steps between files, are therefore whole
	 * seconds and keep their order where a file system stores times only to the second.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
	private CameraStandIn camera;
	private MainMenu oldMainMenu;
	private File root;
	/**
	 * Controllers of the activities a test started. open() inserts at the front, so tearDown
	 * pauses, stops and destroys the newest screen before the one that started it.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		camera = TestCamera.start();
		DxtWiFi.startSDCard(RuntimeEnvironment.getApplication(), DxtWiFi.LIB_MODE_WCVR_DUAL);
		// FolderMenu is opened from MainMenu, which the screens ask whether the app went to the background.
		oldMainMenu = MainMenu.mainMenu;
		// Only built, not set up, so none of MainMenu's lifecycle code runs. The previous value is
		// put back in tearDown.
		MainMenu.mainMenu = Robolectric.buildActivity(MainMenu.class).get();
		root = new File(Environment.getExternalStorageDirectory(), "WCVRDUAL");
		// Emptied and recreated so that each test sees only the files it writes itself. delete()
		// recurses because a test leaves subfolders such as trip.
		delete(root);
		root.mkdirs();
	}

	@After
	public void tearDown() {
		// Newest first, following the order that open() keeps.
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		TestCamera.stop(camera);
		MainMenu.mainMenu = oldMainMenu;
	}

	/**
	 * The four entries get times one second apart: the folder is newest, then the AVI, the Exif
	 * JPEG and the plain JPEG. Because the folder is also the newest, the order checked below fits
	 * both newest-first and folders-first sorting.
	 */
	@Test
	public void browsesDownloadsNewestFirstWithThumbnails() throws Exception {
		write("IMG_0001.JPG", jpeg(320, 240, java.awt.Color.BLUE), NOW - 3000);
		// A blue picture with a red Exif thumbnail. A red row thumbnail therefore shows that the
		// browser took the embedded thumbnail and did not scale the picture.
		write("IMG_0002.JPG", exifJpeg(jpeg(320, 240, java.awt.Color.BLUE), jpeg(160, 120, java.awt.Color.RED)), NOW - 2000);
		write("VID_0004.AVI", avi(java.awt.Color.GREEN, 3), NOW - 1000);
		File trip = new File(root, "trip");
		trip.mkdir();
		// Set explicitly so the folder is exactly one second newer than the AVI.
		trip.setLastModified(NOW);
		LocalStorageBrowser browser = openBrowser();

		assertEquals("Phone files " + root.getPath(), browser.getTitle().toString());
		List<View> rows = rows(browser);
		assertEquals(Arrays.asList("trip", "VID_0004.AVI", "IMG_0002.JPG", "IMG_0001.JPG"), names(rows));
		assertEquals(R.drawable.browse_folders, shadowOf(thumb(rows.get(0))).getCreatedFromResId());
		assertThumb(rows.get(1), 0xFF00FF00); // the AVI's first frame
		assertThumb(rows.get(2), 0xFFFF0000); // the Exif thumbnail, not the blue picture
		assertThumb(rows.get(3), 0xFF0000FF); // JFIF: the picture itself

		// Row 0 is the trip folder. Clicking it lists that folder in the same screen, and the
		// title gains " [empty]" when the folder has nothing in it.
		shadowOf((ListView) browser.findViewById(R.id.local_fileListView)).performItemClick(0);
		assertEquals("Phone files " + trip.getPath() + " [empty]", browser.getTitle().toString());
		assertTrue(rows(browser).isEmpty());
		// Back in a subfolder goes up one level and keeps the screen open. Back at the root
		// finishes the screen.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Phone files " + root.getPath(), browser.getTitle().toString());
		assertEquals(4, rows(browser).size());
		assertFalse(browser.isFinishing());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void playsALocalAviWithSound() throws Exception {
		// Ten frames give a seek range of 0 to 9, one step per frame index.
		byte[] file = avi(java.awt.Color.GREEN, 10);
		write("VID_0004.AVI", file, NOW);
		List<byte[]> sound = new ArrayList<>();
		// Called for every AudioTrack write. Each buffer is cloned and added under the list's
		// lock, the same lock written() takes while the test polls.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (sound) {
				sound.add(data.clone());
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			LocalStorageBrowser browser = openBrowser();
			shadowOf((ListView) browser.findViewById(R.id.local_fileListView)).performItemClick(0);
			Intent intent = shadowOf(browser).getNextStartedActivity();
			assertEquals(MjpegPlayer.class.getName(), intent.getComponent().getClassName());
			// Type 1 is the value the browser itself was opened with.
			assertEquals(1, intent.getIntExtra("type", 0));
			MjpegPlayer player = open(MjpegPlayer.class, intent);
			assertEquals("VID_0004.AVI", player.getTitle().toString());
			SeekBar seek = player.findViewById(R.id.seekBar1);
			ImageButton button = player.findViewById(R.id.video_playButton);
			assertEquals(9, seek.getMax());

			// It plays to the end, every frame, and the button then offers play again.
			waitFor("the last frame", 10000, () -> seek.getProgress() == 9);
			waitFor("the end", 5000, () -> icon(button) == R.drawable.play);
			// mjpegInfo is a static that holds the player's last frame. Its width matches the
			// 320-pixel frames written.
			assertEquals(320, MjpegPlayer.mjpegInfo.getBmp().getWidth());
			// The sound is the file's PCM, all ten chunks of it, in order.
			byte[] expected = pcm(file);
			// pcm() reads the audio chunks straight out of the file, so the check does not depend
			// on how the player splits its writes. The wait is on the total length; the bytes are
			// compared after it.
			waitFor("the sound", 5000, () -> written(sound).length == expected.length);
			assertArrayEquals(expected, written(sound));

			// Play starts it again; pause stops it.
			button.performClick();
			// Starting again needs the main looper run before the icon shows pause. Pausing, just
			// below, changes the icon at once.
			idle();
			assertEquals(R.drawable.pause, icon(button));
			waitFor("frames again", 5000, () -> seek.getProgress() > 0 && seek.getProgress() < 9);
			button.performClick();
			assertEquals(R.drawable.play, icon(button));

			// Dragging the seek bar jumps there and plays on.
			shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 6, true);
			// With fromUser true the change acts as a drag: the player jumps to frame 6 and plays
			// on, which shows as the pause icon.
			idle();
			assertEquals(R.drawable.pause, icon(button));
			waitFor("frame 6", 5000, () -> MjpegPlayer.mjpegInfo.getIdx() == 6);
			waitFor("the end again", 5000, () -> seek.getProgress() == 9 && icon(button) == R.drawable.play);
		} finally {
			// The listener is registered through a static method, so it would keep collecting in
			// later tests unless removed here, even after a failure.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void brokenAvisNeitherHangTheListNorStopLaterPlayback() throws Exception {
		byte[] good = avi(java.awt.Color.GREEN, 3);
		write("CUT_HEAD.AVI", Arrays.copyOf(good, 200), NOW - 2000); // cut inside its headers
		write("NO_INDEX.AVI", Arrays.copyOf(good, indexOf(good, "idx1")), NOW - 1000); // cut before idx1
		write("VID_0004.AVI", good, NOW);
		LocalStorageBrowser browser = openBrowser();
		List<View> rows = rows(browser);
		// Rows are newest first, so row 2 is CUT_HEAD.AVI, which gets the generic icon because its
		// headers are cut. Row 1, NO_INDEX.AVI, keeps its frames and shows the green first frame.
		assertEquals(R.drawable.browse_btn3, shadowOf(thumb(rows.get(2))).getCreatedFromResId());
		assertThumb(rows.get(1), 0xFF00FF00);

		// The unindexed one opens a player with nothing to play; leaving it, the good one plays.
		ListView list = browser.findViewById(R.id.local_fileListView);
		shadowOf(list).performItemClick(1);
		// The player for the unindexed file is run through its whole lifecycle and closed at once,
		// without a wait; the next player must still work after it.
		Robolectric.buildActivity(MjpegPlayer.class, shadowOf(browser).getNextStartedActivity()).setup().pause().stop()
				.destroy();
		shadowOf(list).performItemClick(0);
		MjpegPlayer player = open(MjpegPlayer.class, shadowOf(browser).getNextStartedActivity());
		SeekBar seek = player.findViewById(R.id.seekBar1);
		ImageButton button = player.findViewById(R.id.video_playButton);
		// Three frames, so the last index is 2.
		waitFor("the good file to the end", 5000, () -> seek.getProgress() == 2 && icon(button) == R.drawable.play);
	}

	@Test
	public void opensOtherVideosInAnExternalPlayer() throws Exception {
		File mp4 = write("VID_0005.MP4", new byte[1024], NOW);
		LocalStorageBrowser browser = openBrowser();
		shadowOf((ListView) browser.findViewById(R.id.local_fileListView)).performItemClick(0);
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(mp4), intent.getData());
		assertEquals("video/*", intent.getType());
	}

	@Test
	public void deletesTheTickedFiles() throws Exception {
		File keep = write("IMG_0001.JPG", jpeg(32, 24, java.awt.Color.BLUE), NOW - 1000);
		File gone = write("VID_0005.MP4", new byte[1024], NOW);
		// Built here rather than through open(), so the test keeps the controller and can stop the
		// list screen and later restart it.
		ActivityController<LocalStorageBrowser> browsing = Robolectric.buildActivity(LocalStorageBrowser.class,
				openFolderMenuIntent()).setup();
		screens.add(browsing);
		LocalStorageBrowser browser = browsing.get();
		// The delete action does not delete anything itself. It opens a second browser, in
		// selection mode, for the files to be ticked.
		assertTrue(shadowOf(browser).clickMenuItem(R.id.action_delete));
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("selectable", false));
		LocalStorageBrowser selecting = open(LocalStorageBrowser.class, intent);
		// Stopped as it would be behind the selection screen. The restart below then shows it
		// reloading the folder.
		browsing.pause().stop();

		List<View> rows = rows(selecting);
		assertEquals(Arrays.asList("VID_0005.MP4", "IMG_0001.JPG"), names(rows));
		CheckBox first = rows.get(0).findViewById(R.id.file_selected);
		first.performClick();
		assertTrue(first.isChecked());
		// Cancel clears the ticks, so the delete press that follows has nothing to delete and the
		// screen stays open.
		selecting.findViewById(R.id.cancel_select).performClick();
		assertFalse(first.isChecked());
		selecting.findViewById(R.id.delete_button).performClick();
		idle();
		assertTrue(gone.exists() && keep.exists() && !selecting.isFinishing());

		first.performClick();
		selecting.findViewById(R.id.delete_button).performClick();
		// With one file ticked, delete removes only that file and finishes the screen. The screen
		// may finish after the click returns, hence the wait.
		waitFor("the delete", 2000, selecting::isFinishing);
		assertFalse(gone.exists());
		assertTrue(keep.exists());
		// Coming back to the list screen re-reads the folder, and only the unticked file is left.
		browsing.restart().resume();
		assertEquals(Arrays.asList("IMG_0001.JPG"), names(rows(browser)));
	}

	// ---- screens ----

	private Intent openFolderMenuIntent() {
		// FolderMenu is opened with no intent. Its localFileButton must start LocalStorageBrowser
		// with type 1, and that intent is returned for the caller to start.
		FolderMenu menu = open(FolderMenu.class, null);
		menu.findViewById(R.id.localFileButton).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(LocalStorageBrowser.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("type", 0));
		return intent;
	}

	private LocalStorageBrowser openBrowser() {
		return open(LocalStorageBrowser.class, openFolderMenuIntent());
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible. Adding the controller at
		// index 0 keeps the newest screen first for tearDown.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(0, controller);
		return controller.get();
	}

	private static List<View> rows(Activity screen) {
		ListView list = screen.findViewById(R.id.local_fileListView);
		// Makes the ListView create a child view for each adapter item, so that getChildCount
		// below follows the adapter.
		shadowOf(list).populateItems();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	private static List<String> names(List<View> rows) {
		List<String> names = new ArrayList<>();
		for (View row : rows)
			names.add(((TextView) row.findViewById(R.id.filename)).getText().toString());
		return names;
	}

	private static Drawable thumb(View row) {
		return ((ImageView) row.findViewById(R.id.thumb)).getDrawable();
	}

	private static void assertThumb(View row, int colour) {
		// Every row thumbnail is scaled to 96 by 72 pixels.
		Bitmap bitmap = ((BitmapDrawable) thumb(row)).getBitmap();
		assertEquals(96, bitmap.getWidth());
		assertEquals(72, bitmap.getHeight());
		// The centre pixel of the thumbnail.
		int pixel = bitmap.getPixel(48, 36);
		// Compares blue, green and red (shifts 0, 8 and 16) within 40 each, since decoding a JPEG
		// seldom gives back the exact colour; alpha is not checked. For 0xFF00FF00 the expected
		// bytes are 0x00, 0xFF and 0x00, and on failure the message shows the whole pixel in hex.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(Integer.toHexString(pixel), colour >> shift & 0xFF, pixel >> shift & 0xFF, 40);
	}

	private static void idle() {
		// Runs every task queued on the main looper, which is how effects posted by clicks take
		// place.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int icon(ImageButton button) {
		// The drawable resource the button's image came from, which tells play from pause.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	// ---- files ----

	private File write(String name, byte[] data, long modified) throws IOException {
		File file = new File(root, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		// Set after writing, because writing stamps the file with the current time. The browser
		// orders rows by this time.
		file.setLastModified(modified);
		return file;
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, so those are deleted directly.
		// A missing root is just a failed delete.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	private static byte[] jpeg(int w, int h, java.awt.Color colour) throws IOException {
		// A solid-colour image encoded by ImageIO's JPEG writer. Its output starts with SOI and a
		// JFIF APP0 segment, which noJfif relies on.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** The JPEG without its JFIF (APP0) segment. */
	private static byte[] noJfif(byte[] jpeg) {
		// Bytes 2-3 are the APP0 marker and bytes 4-5 its big-endian length, which counts itself
		// but not the marker. The segment therefore ends at offset 4 + length: a length of 16
		// removes 18 bytes and keeps SOI plus everything from offset 20.
		int length = (jpeg[4] & 0xFF) << 8 | jpeg[5] & 0xFF;
		ByteBuffer out = ByteBuffer.allocate(jpeg.length - 2 - length);
		return out.put(jpeg, 0, 2).put(jpeg, 4 + length, jpeg.length - 4 - length).array();
	}

	/** A camera-style JPEG: an Exif APP1 (Intel order) whose IFD1 points at the thumbnail. */
	private static byte[] exifJpeg(byte[] picture, byte[] thumbnail) {
		byte[] main = noJfif(picture), thumb = noJfif(thumbnail);
		// The TIFF block is little-endian. Its header points at IFD0 at offset 8, and IFD0 has no
		// entries and links to IFD1 at 14 (8 + 2 + 4). IFD1 holds two 12-byte LONG entries, 0x201
		// and 0x202, the standard thumbnail offset and length tags, then a zero link. That ends at
		// 14 + 2 + 24 + 4 = 44, where the thumbnail goes.
		ByteBuffer tiff = ByteBuffer.allocate(44 + thumb.length).order(ByteOrder.LITTLE_ENDIAN);
		tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 0).putInt(14)
				.putShort((short) 2).putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(44)
				.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0).put(thumb);
		// APP1 adds 10 bytes besides the TIFF block: marker 2, length 2 and Exif header 6. The
		// length field counts itself and the header, hence 8 + the TIFF size. The segment goes
		// right after the picture's SOI.
		ByteBuffer out = ByteBuffer.allocate(main.length + 10 + tiff.capacity());
		out.put(main, 0, 2).putShort((short) 0xFFE1).putShort((short) (8 + tiff.capacity()))
				.put("Exif\0\0".getBytes()).put(tiff.array()).put(main, 2, main.length - 2);
		return out.array();
	}

	private static byte[] avi(java.awt.Color colour, int frames) throws IOException {
		// Every frame is the same one-colour JPEG, so the first frame's colour identifies the file
		// in the thumbnail checks. The result has 01wb audio chunks, read by pcm, and an idx1
		// index, which one test cuts off.
		List<byte[]> jpegs = new ArrayList<>();
		for (int i = 0; i < frames; i++)
			jpegs.add(jpeg(320, 240, colour));
		return CameraStandIn.avi(jpegs, 320, 240, 10);
	}

	/** The data of every 01wb chunk of the AVI's movi list, in order. */
	private static byte[] pcm(byte[] avi) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
		// Starts at the first chunk after the first "movi". Each chunk is a 4-byte tag, a 4-byte
		// little-endian size, then the data, and the walk stops at idx1 or when fewer than 8 bytes
		// remain. For example, a 01wb chunk at offset a with size 1000 adds bytes a+8 to a+1007,
		// and the next chunk starts at a+1008.
		for (int at = indexOf(avi, "movi") + 4; at + 8 <= avi.length && !tag(avi, at).equals("idx1");) {
			int size = b.getInt(at + 4);
			if (tag(avi, at).equals("01wb"))
				out.write(avi, at + 8, size);
			at += 8 + size;
		}
		return out.toByteArray();
	}

	private static String tag(byte[] data, int at) {
		return new String(data, at, 4);
	}

	private static int indexOf(byte[] data, String tag) {
		// Returns the first offset where four bytes spell the tag, or -1 when none do.
		for (int i = 0; i + 4 <= data.length; i++)
			if (tag(data, i).equals(tag))
				return i;
		return -1;
	}

	private static byte[] written(List<byte[]> parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Concatenates the captured buffers in arrival order, under the same lock the listener
		// adds with.
		synchronized (parts) {
			for (byte[] part : parts)
				out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	@Test
	public void aPhotoStepOntoAFolderNeitherEntersItNorBlocksTheNextStep() throws Exception {
		write("A.JPG", jpeg(64, 48, java.awt.Color.BLUE), NOW - 2000);
		write("B.JPG", jpeg(64, 48, java.awt.Color.RED), NOW - 1000);
		new File(root, "trip").mkdir();
		ActivityController<LocalStorageBrowser> browsing = Robolectric.buildActivity(LocalStorageBrowser.class,
				openFolderMenuIntent()).setup();
		screens.add(browsing);
		LocalStorageBrowser browser = browsing.get();
		// Two photos and one folder.
		List<String> photos = new ArrayList<>(); // previous and next follow the folder's listing, folders first
		for (File f : root.listFiles())
			if (f.isFile())
				photos.add(f.getName());
		// Clicks the row of whichever file listFiles gave first, finding its row index in the
		// browser's own listing.
		shadowOf((ListView) browser.findViewById(R.id.local_fileListView)).performItemClick(names(rows(browser)).indexOf(photos.get(0)));
		PhotoViewer viewer = open(PhotoViewer.class, shadowOf(browser).getNextStartedActivity());
		assertEquals(photos.get(0), viewer.getTitle().toString());
		viewer.findViewById(R.id.photo_previous).performClick(); // the folder: no photo there
		// Next, after a previous onto the folder, must still reach the second photo.
		viewer.findViewById(R.id.photo_next).performClick();
		idle();
		assertEquals(photos.get(1), viewer.getTitle().toString());
		// After pause and resume the list still shows the root, so the viewer's step onto the
		// folder did not move the browser into it.
		browsing.pause().resume();
		assertEquals("Phone files " + root.getPath(), browser.getTitle().toString());
	}

	@Test
	public void videoPlayerOpensALocalVideoInAnExternalPlayer() throws Exception {
		File mp4 = write("VID_0005.MP4", new byte[1024], NOW);
		// Opened directly with type 1 and a file path, this player hands the file on through
		// ACTION_VIEW with its file URI.
		VideoPlayer player = open(VideoPlayer.class, new Intent().putExtra("type", 1).putExtra("filename", mp4.getPath()));
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(mp4), intent.getData());
	}

	/**
	 * Writes one AVI, opens it from the browser's first row and returns the player, already set
	 * up.
	 */
	private MjpegPlayer openPlayer(byte[] avi) throws IOException {
		write("VID_0004.AVI", avi, NOW);
		MjpegPlayer.mjpegInfo = null; // the last frame of an earlier player
		LocalStorageBrowser browser = openBrowser();
		shadowOf((ListView) browser.findViewById(R.id.local_fileListView)).performItemClick(0);
		return open(MjpegPlayer.class, shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void playAfterPausingWithNothingBufferedGoesOn() throws Exception {
		MjpegPlayer player = openPlayer(avi(java.awt.Color.GREEN, 10));
		SeekBar seek = player.findViewById(R.id.seekBar1);
		ImageButton button = player.findViewById(R.id.video_playButton);
		// A full first play, so that the seek below starts from a player that has finished.
		waitFor("the end", 5000, () -> seek.getProgress() == 9 && icon(button) == R.drawable.play);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 6, true); // loads from 6
		button.performClick(); // pause, before a frame of it has come
		button.performClick();
		idle();
		assertEquals(R.drawable.pause, icon(button));
		waitFor("frame 6", 5000, () -> MjpegPlayer.mjpegInfo.getIdx() == 6);
		waitFor("the end again", 5000, () -> seek.getProgress() == 9 && icon(button) == R.drawable.play);
	}

	@Test
	public void pauseAndPlayWithFramesBufferedShowNoFrameTwice() throws Exception {
		List<byte[]> frames = new ArrayList<>();
		for (int i = 0; i < 40; i++)
			frames.add(jpeg(32, 24, java.awt.Color.GREEN));
		// Forty small frames, so the whole file can be read ahead while frames are still being
		// shown.
		MjpegPlayer player = openPlayer(CameraStandIn.avi(frames, 32, 24, 10));
		ImageButton button = player.findViewById(R.id.video_playButton);
		Thread.sleep(1000); // the whole file is read, and buffered at once: loading has ended
		waitFor("a frame shown", 5000, () -> MjpegPlayer.mjpegInfo != null && MjpegPlayer.mjpegInfo.getIdx() > 0);
		button.performClick();
		button.performClick();
		// Records each distinct index seen while polling. Indexes may be skipped between polls,
		// but a frame shown again after the pause would appear as a decrease.
		List<Integer> shown = new ArrayList<>();
		waitFor("the end", 10000, () -> {
			int idx = MjpegPlayer.mjpegInfo.getIdx();
			if (shown.isEmpty() || shown.get(shown.size() - 1) != idx)
				shown.add(idx);
			return idx == 39 && icon(button) == R.drawable.play;
		});
		// The indexes must be strictly increasing.
		for (int i = 1; i < shown.size(); i++)
			assertTrue(shown.toString(), shown.get(i) > shown.get(i - 1));
	}
}
