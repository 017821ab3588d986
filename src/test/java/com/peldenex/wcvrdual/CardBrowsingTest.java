/*
 * Drives the app's screens under Robolectric against a test camera that is started fresh for each
 * test and stopped afterwards. Robolectric records a started activity without launching it. Each
 * step therefore reads the intent that the previous screen recorded and builds the next screen
 * from it: Splash, then MainMenu, FolderMenu and SDBrowser. Each wait has a label and a 30-second
 * limit. Downloaded files are compared byte for byte with cardFile, the camera's own copy.
 * tearDown backs out of the browser and resets its static fields, so no test starts from another
 * test's path.
 */
package com.peldenex.wcvrdual;

import static com.peldenex.wifi.api.CardEngineTest.cardFile;
import static com.peldenex.wifi.api.TestCamera.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.CameraStandIn;

import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.api.TestCamera;
import com.varma.android.aws.service.HTTPService;
import com.varma.android.aws.webserver.ProgressiveStreamHandler;

import de.waldheinz.fs.FsDirectoryEntry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13-17, 22, 23 and the new-recording refresh: the card's files, from the screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardBrowsingTest {
	/**
	 * browser is kept in a field so tearDown can back out of it. http is set only by job23.
	 */
	private CameraStandIn camera;
	private Application app;
	private SDBrowser browser;
	private ServiceController<HTTPService> http;

	@Before
	public void setUp() throws Exception {
		camera = TestCamera.start();
		app = RuntimeEnvironment.getApplication();
		TestCamera.phoneReady(app);
		// The arguments are total, free and available blocks.
		// job17_aDownloadIsRefusedWhenThePhonesStorageIsFull overrides this with 0 free blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20); // free space for downloads
	}

	@After
	public void tearDown() throws Exception {
		// Back up to the top and out, which clears SDBrowser's static navigation state; cleared
		// here too when a failed test left the browser still loading.
		for (int i = 0; browser != null && i < 5 && !browser.isFinishing(); i++)
			back(browser);
		// These static fields outlive the activity, so a later test's SDBrowser would otherwise
		// open at the previous test's folder.
		for (String name : new String[] { "Bdirectory", "directoryEntry", "pathStack", "directoryStack" }) {
			java.lang.reflect.Field field = SDBrowser.class.getDeclaredField(name);
			field.setAccessible(true);
			// Stack fields are emptied. Every other listed field is set to null.
			if (field.get(null) instanceof java.util.Stack)
				((java.util.Stack<?>) field.get(null)).clear();
			else
				field.set(null, null);
		}
		if (http != null)
			http.destroy();
		// Only job23 sets aws.port. Clearing it keeps that port out of later tests.
		System.clearProperty("aws.port");
		// The camera is stopped last, after the screens that use it have been backed out.
		TestCamera.stop(camera);
	}

	// ---- the way there ----

	/** Splash, then MainMenu, which logs in and mounts the card. */
	private MainMenu openMainMenu() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// MainMenu is built only once the card is connected, because it logs in and mounts the
		// card.
		waitFor("the camera", 30000, () -> DxtWiFi.sdCard.isCardConnected());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next(splash, MainMenu.class)).setup().get();
		// A non-null root directory means the mount has finished.
		waitFor("the card's root", 30000, () -> DxtWiFi.sdCard.getRootDirectory() != null);
		return menu;
	}

	private FolderMenu openFolders() {
		MainMenu menu = openMainMenu();
		menu.findViewById(R.id.fileViewButton).performClick();
		return Robolectric.buildActivity(FolderMenu.class, next(menu, FolderMenu.class)).setup().get();
	}

	/** FolderMenu's card button: SDBrowser, which opens into DCIM. */
	private SDBrowser openBrowser(FolderMenu folders) {
		folders.findViewById(R.id.wcvrFileButton).performClick();
		// Stored in the field as well as returned, so tearDown can reach it.
		browser = Robolectric.buildActivity(SDBrowser.class, next(folders, SDBrowser.class)).setup().get();
		waitFor("DCIM", 30000, () -> title(browser).contains("/DCIM"));
		return browser;
	}

	private SDBrowser openMedia() {
		return openMedia(openFolders());
	}

	private SDBrowser openMedia(FolderMenu folders) {
		openBrowser(folders);
		tap("100MEDIA");
		// The title gains the folder's path once its listing is shown.
		waitFor("100MEDIA", 30000, () -> title(browser).endsWith("/DCIM /100MEDIA"));
		return browser;
	}

	/** The next screen started; MainMenu's own showing of the card's logo (after the mount) is skipped. */
	private static Intent started(Activity from) {
		Intent intent;
		// getNextStartedActivity removes each intent it returns. The loop consumes
		// LogoDisplayDialog intents and yields null once nothing else was started.
		do
			intent = shadowOf(from).getNextStartedActivity();
		while (intent != null && intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(LogoDisplayDialog.class.getName()));
		return intent;
	}

	private static Intent next(Activity from, Class<?> expected) {
		Intent intent = started(from);
		assertNotNull("nothing started from " + from, intent);
		// The intent must be the one for the expected screen.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static Intent waitForStart(Activity from) {
		AtomicReference<Intent> intent = new AtomicReference<>();
		waitFor("a screen started from " + from, 30000, () -> {
			// An intent, once found, is held in the reference. Asking again would consume the next
			// intent and lose this one.
			if (intent.get() == null)
				intent.set(started(from));
			return intent.get() != null;
		});
		return intent.get();
	}

	private static String title(Activity activity) {
		// String.valueOf turns a null title into "null" instead of throwing.
		return String.valueOf(activity.getTitle());
	}

	private static void back(Activity activity) {
		// A full back press needs both the down and the up event. idle then runs whatever the
		// press posted to the main thread.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the list lay its rows out. */
	private static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static List<String> names() {
		List<String> names = new ArrayList<>();
		// Reads the browser's static entry list, so the names come in the order the browser lists
		// them.
		for (FsDirectoryEntry e : SDBrowser.currentEntries)
			names.add(e.getName());
		return names;
	}

	private void tap(String name) {
		frames();
		// A name's index in currentEntries is used as its list position. An absent name gives -1.
		shadowOf((ListView) browser.findViewById(R.id.fileListView)).performItemClick(names().indexOf(name));
	}

	private static View row(ListView list, String name) {
		// Only rows that are currently laid out are searched, so a row scrolled off screen returns
		// null.
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText().toString()))
				return list.getChildAt(i);
		return null;
	}

	/** The width of the row's thumbnail bitmap, 0 while it has none. */
	private static int thumbWidth(ListView list, String name) {
		View row = row(list, name);
		Object image = row == null ? null : ((ImageView) row.findViewById(R.id.thumb)).getDrawable();
		// Returns 0 when the row is missing, has no drawable or shows a non-bitmap drawable.
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getWidth() : 0;
	}

	private static String text(Object from, int id) {
		// Looks the view up in either an Activity or a Dialog, whichever it is given.
		View view = from instanceof Activity ? ((Activity) from).findViewById(id) : ((Dialog) from).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private File localFile(String name) {
		// The phone folder that downloads land in and that the phone browser lists.
		return new File(Environment.getExternalStorageDirectory(), "WCVRDUAL/" + name);
	}

	// ---- the jobs ----

	@Test
	public void job13_chooseTheFileSource() {
		// With the camera muted, startSDCard finds no card. FolderMenu is built directly, with no
		// intent.
		camera.setMuted(true);
		DxtWiFi.startSDCard(app, DxtWiFi.LIB_MODE_WCVR_DUAL);
		FolderMenu offline = Robolectric.buildActivity(FolderMenu.class).setup().get();
		offline.findViewById(R.id.wcvrFileButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The card button shows the no-shared-disc dialog instead of opening a screen.
		assertEquals(app.getString(R.string.no_shared_disc), shadowOf(dialog).getMessage().toString());
		assertEquals(null, started(offline));
		// With answers back on, the full path to the browser succeeds.
		camera.setMuted(false);

		openBrowser(openFolders());
		assertEquals(app.getString(R.string.browse_caption) + " /DCIM", title(browser));
	}

	@Test
	public void job14_browseTheCardWithThumbnails() {
		openBrowser(openFolders());
		// DCIM holds only 100MEDIA.
		assertEquals(Arrays.asList("100MEDIA"), names());
		tap("100MEDIA");
		waitFor("100MEDIA", 30000, () -> title(browser).endsWith("/DCIM /100MEDIA"));
		// The expected order runs from VID_0006.AVI down to IMG_0001.JPG.
		assertEquals(Arrays.asList("VID_0006.AVI", "VID_0005.MP4", "VID_0004.AVI", "IMG_0003.JPG", "IMG_0002.JPG",
				"IMG_0001.JPG"), names());

		ListView list = browser.findViewById(R.id.fileListView);
		// Photo thumbnails are expected at thumb_width. The two AVIs' thumbnails are expected at
		// 320 and 640 pixels.
		int thumb = app.getResources().getInteger(R.integer.thumb_width);
		waitFor("the thumbnails", 30000, () -> {
			// frames runs inside the condition so that rows are laid out again as thumbnails
			// arrive.
			frames();
			return thumbWidth(list, "IMG_0003.JPG") == thumb && thumbWidth(list, "IMG_0002.JPG") == thumb
					&& thumbWidth(list, "VID_0004.AVI") == 320 && thumbWidth(list, "VID_0006.AVI") == 640;
		});
		// Durations are shown as minutes and seconds: 00:01 and 00:11.
		assertEquals("00:01", ((TextView) row(list, "VID_0004.AVI").findViewById(R.id.filetime)).getText().toString());
		assertEquals("00:11", ((TextView) row(list, "VID_0006.AVI").findViewById(R.id.filetime)).getText().toString());

		// Each back press climbs one level: DCIM, then the root (which also holds LOGO.JPG), then
		// out of the browser.
		back(browser);
		assertEquals(app.getString(R.string.browse_caption) + " /DCIM", title(browser));
		back(browser);
		assertEquals(app.getString(R.string.browse_caption) + " /", title(browser));
		assertTrue(names().containsAll(Arrays.asList("DCIM", "LOGO.JPG")));
		back(browser);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void job14_anEmptyFolderSaysSo() throws Exception {
		openMainMenu();
		DxtWiFi.sdCard.setFormat(); // the Settings screen's format: the card keeps an empty DCIM
		// Waits for the format to report done, then for a root without LOGO.JPG, which shows the
		// root was read again after the format. An IOException counts as not yet.
		waitFor("the format", 30000, () -> DxtWiFi.sdCard.getFormatDone());
		waitFor("the new root", 30000, () -> {
			try {
				return DxtWiFi.sdCard.getRootDirectory().getEntry("LOGO.JPG") == null;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		// A fresh FolderMenu is built directly, because the MainMenu from openMainMenu is not used
		// to navigate.
		openBrowser(Robolectric.buildActivity(FolderMenu.class).setup().get());
		// An empty folder gets the browse_empty marker in brackets after its path, plus a toast.
		assertEquals(app.getString(R.string.browse_caption) + " /DCIM [" + app.getString(R.string.browse_empty) + "]",
				title(browser));
		assertEquals(app.getString(R.string.empty_folder), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job15_viewPhotosFromTheCardAndThePhone() throws Exception {
		FolderMenu folders = openFolders();
		openBrowser(folders);
		tap("100MEDIA");
		waitFor("100MEDIA", 30000, () -> title(browser).endsWith("/100MEDIA"));
		tap("IMG_0002.JPG");
		Intent intent = next(browser, PhotoViewer.class);
		// type 0 marks a photo from the card, and the filename extra names the photo tapped.
		assertEquals(0, intent.getIntExtra("type", -1));
		assertEquals("IMG_0002.JPG", intent.getStringExtra("filename"));
		// From IMG_0002.JPG, next leads to IMG_0003.JPG, the entry listed just above it.
		stepThrough(Robolectric.buildActivity(PhotoViewer.class, intent).setup(), "IMG_0002.JPG", "IMG_0003.JPG");

		File dir = localFile("");
		dir.mkdirs();
		// Two blank 64 by 48 JPEGs give the phone browser two photos to step through.
		for (String name : new String[] { "A.JPG", "B.JPG" })
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, name));
		List<String> order = new ArrayList<>(); // the browser's photo order: as listed by the folder
		// listFiles order depends on the file system, so the expected order is read from it rather
		// than assumed to be A then B.
		for (File f : dir.listFiles())
			if (f.getName().endsWith(".JPG"))
				order.add(f.getName());
		folders.findViewById(R.id.localFileButton).performClick();
		Intent local = next(folders, LocalStorageBrowser.class);
		// The phone browser is opened with type 1, and the photo it starts carries type 1 as well.
		assertEquals(1, local.getIntExtra("type", -1));
		LocalStorageBrowser phone = Robolectric.buildActivity(LocalStorageBrowser.class, local).setup().get();
		ListView list = phone.findViewById(R.id.local_fileListView);
		frames();
		View row = row(list, order.get(0));
		// The row is found by its name, and its child index is the position clicked.
		shadowOf(list).performItemClick(list.indexOfChild(row));
		intent = next(phone, PhotoViewer.class);
		assertEquals(1, intent.getIntExtra("type", -1));
		stepThrough(Robolectric.buildActivity(PhotoViewer.class, intent).setup(), order.get(0), order.get(1));
	}

	/** Shows first, next goes to second, a further next has no photo, previous goes back. */
	private static void stepThrough(ActivityController<PhotoViewer> screen, String first, String second) {
		PhotoViewer viewer = screen.get();
		View next = viewer.findViewById(R.id.photo_next), previous = viewer.findViewById(R.id.photo_previous);
		waitShown(viewer, first);
		next.performClick();
		waitShown(viewer, second);
		next.performClick();
		// Gives the viewer 1.1 s of main-thread time to answer the extra next before the toast is
		// checked. The title must not change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(viewer.getString(R.string.photo_viewer_no_more), ShadowToast.getTextOfLatestToast());
		assertEquals(second, title(viewer));
		previous.performClick();
		waitShown(viewer, first);
		// Destroys the viewer so it does not outlive its step.
		screen.pause().stop().destroy();
	}

	private static void waitShown(PhotoViewer viewer, String name) {
		// A photo counts as shown only when the title, an image, a hidden status view and an
		// enabled next button all agree.
		waitFor(name + " shown", 30000, () -> title(viewer).equals(name)
				&& ((ImageView) viewer.findViewById(R.id.photo_image)).getDrawable() != null
				&& viewer.findViewById(R.id.photo_status).getVisibility() == View.GONE
				&& viewer.findViewById(R.id.photo_next).isEnabled());
	}

	@Test
	public void job16_previewAnAviAndJob17_downloadIt() throws Exception {
		openMedia();
		tap("VID_0004.AVI");
		// waitForStart is used because the player may start only after the tap has been handled
		// off the main thread.
		Intent intent = waitForStart(browser);
		assertEquals(MjpegPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("type", -1));
		ActivityController<MjpegPlayer> screen = Robolectric.buildActivity(MjpegPlayer.class, intent).setup();
		MjpegPlayer player = screen.get();
		assertEquals(app.getString(R.string.video_preview) + " VID_0004.AVI", title(player));
		// The play button is hidden on this preview screen.
		assertEquals(View.GONE, player.findViewById(R.id.video_playButton).getVisibility());
		SeekBar seek = player.findViewById(R.id.seekBar1);
		// A maximum of 9 means 10 frames, indexed 0 to 9.
		assertEquals(9, seek.getMax());
		waitFor("frames 0, 4 and 8", 30000, () -> seek.getProgress() == 8); // every 4th of 10 frames

		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 5, true); // the user drags
		// After the drag to 5, every 4th frame from 5 gives frames 5 and 9, so progress ends at 9.
		waitFor("frames 5 and 9", 30000, () -> seek.getProgress() == 9);

		shadowOf(player).clickMenuItem(R.id.action_download);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the download", 30000, () -> text(loading, R.id.textLoadingFile).equals(app.getString(R.string.download_complete)));
		// The saved file must equal the card's copy byte for byte.
		assertArrayEquals(cardFile(camera, "VID_0004.AVI"), Files.readAllBytes(localFile("VID_0004.AVI").toPath()));
		loading.findViewById(R.id.buttonDismiss).performClick();
		// Dismissing the finished download also closes the player.
		assertTrue(player.isFinishing());
		screen.pause().stop().destroy(); // stops the preview (stopMjpeg)
	}

	@Test
	public void aLocalAviLeftMidPlayDoesNotStopTheNextCardPreview() throws Exception {
		File local = localFile("VID_0006.AVI"); // about 110 frames
		local.getParentFile().mkdirs();
		// Puts the card's VID_0006.AVI on the phone so the phone browser has an AVI to play.
		Files.write(local.toPath(), cardFile(camera, "VID_0006.AVI"));
		FolderMenu folders = openFolders();
		folders.findViewById(R.id.localFileButton).performClick();
		LocalStorageBrowser phone = Robolectric.buildActivity(LocalStorageBrowser.class, next(folders, LocalStorageBrowser.class)).setup().get();
		shadowOf((ListView) phone.findViewById(R.id.local_fileListView)).performItemClick(0);
		ActivityController<MjpegPlayer> localPlayer = Robolectric.buildActivity(MjpegPlayer.class, next(phone, MjpegPlayer.class)).setup();
		SeekBar localSeek = localPlayer.get().findViewById(R.id.seekBar1);
		AtomicBoolean sound = new AtomicBoolean();
		// The listener marks sound as heard once any audio data is written. It is removed right
		// after, so it does not outlive this test.
		ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> sound.set(true);
		ShadowAudioTrack.addAudioDataListener(heard);
		// Requires both moving progress and audio, so the local file is truly mid-play when it is
		// left.
		waitFor("the local AVI playing with sound", 30000, () -> localSeek.getProgress() > 0 && sound.get());
		ShadowAudioTrack.removeAudioDataListener(heard);
		localPlayer.pause().stop().destroy(); // leaves it mid-play (stopMjpeg)

		openMedia(folders);
		tap("VID_0004.AVI");
		ActivityController<MjpegPlayer> screen = Robolectric.buildActivity(MjpegPlayer.class, waitForStart(browser)).setup();
		SeekBar seek = screen.get().findViewById(R.id.seekBar1);
		// Reaching frame 8 shows that stopping the local player did not halt the card preview that
		// followed.
		waitFor("the card AVI's frames", 30000, () -> seek.getProgress() == 8);
		screen.pause().stop().destroy();
	}

	@Test
	public void job17_downloadFilesWithTheDownloader() throws Exception {
		openMedia();
		Files.createDirectories(localFile("").toPath());
		Files.write(localFile("IMG_0003.JPG").toPath(), new byte[] { 1, 2, 3 }); // downloaded before
		Downloader downloader = openDownloader();
		downloader.findViewById(R.id.button_download).performClick();
		// With nothing selected, download shows the prompt_select toast and starts nothing.
		assertEquals(app.getString(R.string.prompt_select), ShadowToast.getTextOfLatestToast());
		Dialog loading = download(downloader, "IMG_0003.JPG", "VID_0004.AVI");
		waitFor("the download", 30000, () -> text(loading, R.id.textLoadingFile).equals(app.getString(R.string.download_complete)));
		assertEquals(100, ((ProgressBar) loading.findViewById(R.id.total_progressing)).getProgress());
		assertEquals("100%", text(loading, R.id.textLoadingIndicator));
		// The earlier file is kept. The card's copy is saved beside it as IMG_0003_1.JPG, while
		// VID_0004.AVI keeps its own name.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(localFile("IMG_0003.JPG").toPath()));
		assertArrayEquals(cardFile(camera, "IMG_0003.JPG"), Files.readAllBytes(localFile("IMG_0003_1.JPG").toPath()));
		assertArrayEquals(cardFile(camera, "VID_0004.AVI"), Files.readAllBytes(localFile("VID_0004.AVI").toPath()));
		loading.findViewById(R.id.buttonDismiss).performClick();
		assertTrue(downloader.isFinishing());

		camera.setDropPercent(5); // slower, so that there is time to cancel
		Dialog cancelled = download(openDownloader(), "VID_0006.AVI");
		// Back is pressed only once part of the file is on disk. The partial file must then be
		// gone and the dialog closed.
		waitFor("a part written", 30000, () -> localFile("VID_0006.AVI").length() > 0);
		cancelled.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cancelled.isShowing());
		assertFalse(localFile("VID_0006.AVI").exists());
	}

	private Downloader openDownloader() {
		shadowOf(browser).clickMenuItem(R.id.action_select);
		return Robolectric.buildActivity(Downloader.class, next(browser, Downloader.class)).setup().get();
	}

	private static Dialog download(Downloader downloader, String... names) {
		ListView list = downloader.findViewById(R.id.fileListView1);
		frames();
		// Each name must be on a laid-out row, or row returns null and this throws.
		for (String name : names)
			row(list, name).findViewById(R.id.file_selected).performClick();
		downloader.findViewById(R.id.button_download).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void job22_downloadACardVideoThenOpenIt() throws Exception {
		openMedia();
		camera.setDropPercent(100); // no answer: the video can't be streamed, so it is offered for download
		tap("VID_0005.MP4");
		// Waits for a dialog whose message is prompt_download, since an earlier alert may still be
		// the latest one.
		waitFor("the download prompt", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.prompt_download).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Answers are restored before confirming, so the download itself can finish.
		camera.setDropPercent(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent intent = waitForStart(browser);
		assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals("VID_0005.MP4", intent.getStringExtra("filename"));
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		Intent view = waitForStart(player);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		assertEquals(localFile("VID_0005.MP4").getPath(), view.getData().getPath());
		assertArrayEquals(cardFile(camera, "VID_0005.MP4"), Files.readAllBytes(localFile("VID_0005.MP4").toPath()));
	}

	@Test
	public void job23_streamACardVideoOverLocalHttp() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) { // 8080 may be taken on this machine
			// The socket closes when this block ends, leaving its port free for the service to
			// bind.
			System.setProperty("aws.port", String.valueOf(free.getLocalPort()));
		}
		http = Robolectric.buildService(HTTPService.class).create(); // MainMenu starts it
		// Bytes are fetched from the port the service reports. The intent's URL names port 8080.
		int port = http.get().getPort();
		openMedia();
		tap("VID_0005.MP4");
		Intent view = waitForStart(browser);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		assertEquals("http://localhost:8080/VID_0005.MP4", view.getDataString());

		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/VID_0005.MP4").openConnection();
		// The service must answer 200 and stream the card's whole file.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(cardFile(camera, "VID_0005.MP4"), in.readAllBytes());
		}
		// ProgressiveStreamHandler.complete is expected to turn true once the whole stream has
		// been served.
		waitFor("the end of the stream told to the browser", 30000, () -> ProgressiveStreamHandler.complete);
	}

	@Test
	public void newRecordingsAppearInTheList() throws Exception {
		openBrowser(openFolders());
		camera.newData(); // while DCIM is shown: kept until 100MEDIA is opened
		// receiveNewData shows the notice was received. The DCIM list itself stays unchanged.
		waitFor("the notice", 30000, () -> DxtWiFi.sdCard.receiveNewData);
		assertEquals(Arrays.asList("100MEDIA"), names());
		tap("100MEDIA");
		// The new recording is listed first once 100MEDIA opens.
		waitFor("VID_0007.AVI", 30000, () -> !names().isEmpty() && names().get(0).equals("VID_0007.AVI"));

		camera.newData(); // while 100MEDIA is shown: at once
		waitFor("VID_0008.AVI", 30000, () -> names().contains("VID_0008.AVI")); // same 2 s FAT time as VID_0007
		frames();
		assertNotNull(row(browser.findViewById(R.id.fileListView), "VID_0008.AVI"));
		// The six original files plus VID_0007.AVI and VID_0008.AVI make 8 entries.
		assertEquals(8, names().size());
	}

	@Test
	public void job17_aDownloadIsRefusedWhenThePhonesStorageIsFull() throws Exception {
		openMedia();
		ShadowStatFs.registerStats("/mnt/sdcard", 1 << 20, 1 << 20, 1 << 20); // a volume the files do not go to
		// The folder downloads go to reports 0 free and 0 available blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
		Dialog loading = download(openDownloader(), "IMG_0003.JPG");
		String complete = app.getString(R.string.download_complete), full = app.getString(R.string.phone_full);
		// Waits for either outcome, so a completed download fails on the assertion below instead
		// of running out the time limit.
		waitFor("the answer", 30000, () -> text(loading, R.id.textLoadingFile).equals(full) || text(loading, R.id.textLoadingFile).equals(complete));
		assertEquals(full, text(loading, R.id.textLoadingFile));
		// A refused download leaves no file behind.
		assertFalse(localFile("IMG_0003.JPG").exists());
	}
}
