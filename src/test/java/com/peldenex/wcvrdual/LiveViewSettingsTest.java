package com.peldenex.wcvrdual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import camera.CameraStandIn;

import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.api.MjpegInfo;
import com.peldenex.wifi.api.TestCamera;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.DvQueryPacket;
import unnamed.Packet;
import unnamed.QueryElemPacket;
import unnamed.QueryWiFiInfoPacket;
import unnamed.SetElemPacket;

/** Jobs 4-12: live view, the lens, and the camera's settings, from the screens a user uses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class LiveViewSettingsTest {
	/**
	 * Started fresh for each test and stopped in tearDown; askCamera sends to its port, and tests
	 * switch its lens, drop rate and silence.
	 */
	private CameraStandIn camera;
	private Application app;
	/**
	 * Stays null in tests that only call connect(). openLiveView sets it, and the back-key test
	 * sets it again so tearDown can stop the reopened screen.
	 */
	private ActivityController<DV_MainMenu> live;

	@Before
	public void setUp() throws Exception {
		camera = TestCamera.start();
		app = RuntimeEnvironment.getApplication();
		TestCamera.phoneReady(app);
	}

	@After
	public void tearDown() {
		// Pausing and stopping is skipped when no live view was opened or the screen is already
		// finishing.
		if (live != null && !live.get().isFinishing())
			live.pause().stop();
		TestCamera.stop(camera);
	}

	/** Splash, MainMenu, then its live view button: DV_MainMenu, as a user opens the live view. */
	private DV_MainMenu openLiveView() {
		// Splash's controller is not kept. Only the MainMenu it starts matters, and next() finds
		// that screen among the started intents.
		Robolectric.buildActivity(Splash.class).setup();
		// Waiting for the card connection first gives the app time to move past Splash before
		// MainMenu is looked up.
		until("the camera", 5000, () -> DxtWiFi.sdCard.isCardConnected());
		MainMenu menu = next(MainMenu.class).get();
		menu.findViewById(R.id.liveViewButton).performClick();
		live = next(DV_MainMenu.class);
		return live.get();
	}

	/** The screen of that type that the app started last (others it started are passed over), built and shown. */
	private static <T extends Activity> ActivityController<T> next(Class<T> type) {
		// One-element array so the polling lambda can store the intent it finds, since captured
		// locals must be effectively final.
		Intent[] intent = new Intent[1];
		Application app = RuntimeEnvironment.getApplication();
		until(type.getSimpleName(), 5000, () -> {
			// Drains every started intent on each poll and keeps the last one matching the type.
			// Non-matching intents are consumed and dropped, so a later call cannot see them.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
					intent[0] = i;
			return intent[0] != null;
		});
		// setup() takes the screen through create, start and resume with the app's own intent, so
		// its extras reach it.
		return Robolectric.buildActivity(type, intent[0]).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Live view, then its settings button: the Settings screen. */
	private Settings openSettings() {
		DV_MainMenu dv = openLiveView();
		View setup = dv.findViewById(R.id.setupImageButton);
		// Clicking is deferred until the settings button is enabled and progressBar1 is no longer
		// showing.
		until("the start delay", 5000, () -> setup.isEnabled() && dv.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		setup.performClick();
		ActivityController<Settings> settings = next(Settings.class);
		// Building Settings does not move the previous screen through its lifecycle, so the live
		// view is paused and stopped by hand, as leaving it would do on a device.
		live.pause().stop();
		return settings.get();
	}

	// ---- the camera's side, asked directly ----

	private byte[] askCamera(Packet request, int command) throws Exception {
		// Binds an ephemeral loopback port; try-with-resources closes it even when receive times
		// out.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Each receive waits up to 2 s and otherwise throws SocketTimeoutException, which
			// fails the test.
			s.setSoTimeout(2000);
			s.send(new DatagramPacket(request.getData(), request.getLength(), InetAddress.getLoopbackAddress(), camera.getPort()));
			DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
			// Replies whose byte 7 differs from the expected command are skipped. For example,
			// askCamera(..., 68) ignores a reply carrying 67 there. Each receive restarts the
			// timeout, so unrelated traffic can stretch the total wait.
			do
				s.receive(reply);
			while ((reply.getData()[7] & 0xFF) != command);
			// Trimmed to the reply's length, because the 2048-byte buffer is larger than most
			// replies.
			return Arrays.copyOf(reply.getData(), reply.getLength());
		}
	}

	/** The element as the camera holds it: {hi, lo}. */
	private int[] cameraElement(int id) throws Exception {
		// The reply is parsed by DvQueryPacket, and only the element with the asked id is
		// returned. When it is missing, the next line fails the test.
		byte[] reply = askCamera(new QueryElemPacket(1, id, 0, 0), 68);
		for (Object e : new DvQueryPacket(reply, reply.length).getElements())
			if (((ElemIdInfo) e).getId() == id)
				return new int[] { ((ElemIdInfo) e).getHiValue(), ((ElemIdInfo) e).getLoValue() };
		throw new AssertionError("the camera has no element " + id);
	}

	// ---- job 4 ----

	@Test
	public void liveViewShowsTheCamerasFramesUntilPaused() {
		// The static field survives from earlier tests, so it is cleared to make the wait below
		// pass only on a frame from this run.
		DV_MainMenu.mjpegInfo = null;
		DV_MainMenu dv = openLiveView();
		assertEquals("Front camera", text(dv, R.id.fps_text));
		// Needs more than three received frames, a decoded frame published, and the bitmap queue
		// drained.
		until("frames on the screen", 5000, () -> DxtWiFi.sdCard.getReceiveJpegFrames() > 3
				&& DV_MainMenu.mjpegInfo != null && DV_MainMenu.bmpQueueTemp.isEmpty());
		assertEquals(640, DV_MainMenu.mjpegInfo.getBmp().getWidth());
		assertFalse(MjpegView.finishDone);
		assertEquals(0, DxtWiFi.sdCard.getIncompleteJpegFrames());
		live.pause();
		// last[0] holds the count from the previous poll. The condition holds once two reads 300
		// ms apart match: for example 40, then 52, then 52 passes on the third poll. The first
		// poll compares with -1 and so fails.
		long[] last = { -1 };
		until("the frames to stop", 5000, () -> {
			long now = DxtWiFi.sdCard.getReceiveJpegFrames();
			boolean same = now == last[0];
			last[0] = now;
			// sleep always returns true, so !sleep(300) only spaces the polls and never decides
			// the result.
			return same || !sleep(300);
		});
		// The render thread's finishDone flag is only awaited after stop, since pause alone
		// stopped the frames.
		live.stop();
		until("the view to stop", 5000, () -> MjpegView.finishDone);
	}

	/** Runs the main looper, its clock going with the real one, until the condition holds. */
	static void until(String what, long millis, BooleanSupplier condition) {
		// The deadline uses wall-clock time, because the looper's clock is advanced by hand.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// idleFor moves Robolectric's main-looper clock 20 ms and runs the tasks now due. The
			// real 20 ms sleep lets background threads keep pace with that clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		}
		// One more idle after success runs whatever the satisfying event posted before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/**
	 * Returns true so it can sit inside boolean expressions; an interrupt is turned into a test
	 * failure.
	 */
	private static boolean sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return true;
	}

	// ---- job 5 ----

	@Test
	public void lensButtonSwitchesToTheRearLensOrSaysThereIsNone() throws Exception {
		DV_MainMenu dv = openLiveView();
		View lens = dv.findViewById(R.id.lensImageButton);
		// With no rear lens the click must be refused: the label stays "Front camera" and a
		// no_rear_lens toast appears.
		camera.setRearLens(false);
		lens.performClick();
		// The button being enabled again marks the end of the lens request; the camera's answer
		// can take longer than the usual 5 s.
		until("the refusal", 8000, () -> lens.isEnabled());
		assertEquals(app.getString(R.string.no_rear_lens), ShadowToast.getTextOfLatestToast());
		assertEquals("Front camera", text(dv, R.id.fps_text));
		camera.setRearLens(true);
		lens.performClick();
		until("the rear lens", 8000, () -> lens.isEnabled());
		assertEquals("Rear camera", text(dv, R.id.fps_text));
		// The button's image must come from the rear-lens drawable, checked by the resource it was
		// created from.
		assertEquals(R.drawable.rearliveview_72, shadowOf(((android.widget.ImageButton) lens).getDrawable()).getCreatedFromResId());
		assertEquals(1, cameraElement(141)[1]);
	}

	// ---- job 6 ----

	@Test
	public void settingsButtonStopsLiveViewAndOpensTheCamerasSettings() {
		Settings settings = openSettings();
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.progressBar1).getVisibility());
		ListView list = settings.findViewById(R.id.setting_list);
		// getChildCount counts only laid-out rows, so expecting all 14 relies on the tall
		// w400dp-h1600dp screen.
		assertEquals(14, list.getChildCount());
		assertEquals(app.getString(R.string.wcvr_setting_Resolution), ((TextView) list.getChildAt(0).findViewById(R.id.settingItemName)).getText());
		assertEquals(app.getString(R.string.resolution_1080P), ((Spinner) list.getChildAt(0).findViewById(R.id.spinner1)).getSelectedItem());
		// Checks the selected position of the spinner in row 7.
		assertEquals(3, ((Spinner) list.getChildAt(7).findViewById(R.id.spinner1)).getSelectedItemPosition());
	}

	// ---- job 7 ----

	private static ListView rows(Settings settings) {
		ListView list = settings.findViewById(R.id.setting_list);
		// Waits until every adapter row has a laid-out child. Only then does getChildAt(row)
		// return the view for that row position.
		until("the rows", 5000, () -> list.getChildCount() == list.getCount());
		return list;
	}

	/** Changes one row as a user does, and waits for the camera's answer to reach the screen. */
	private static void change(Settings settings, int row, int pick) {
		// The row's view is kept so the waits below can tell when the list has rebuilt that row.
		View view = rows(settings).getChildAt(row);
		Spinner spinner = view.findViewById(R.id.spinner1);
		if (spinner.getVisibility() == View.VISIBLE) {
			spinner.setSelection(pick);
		} else {
			Switch onOff = view.findViewById(R.id.settingItemSwitch);
			boolean was = onOff.isChecked();
			// A touch down and up at (5, 5), 10 ms apart, toggles the switch as a finger would.
			onOff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			onOff.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
			// If the touch did not change the state, performClick flips it, so exactly one flip
			// happens and the pick argument is not used for switch rows.
			if (onOff.isChecked() == was)
				onOff.performClick();
		}
		View progress = settings.findViewById(R.id.progressBar1);
		// The change counts as sent once either the progress bar shows or the row has been
		// rebuilt.
		until("the change to be sent", 5000, () -> progress.getVisibility() == View.VISIBLE || rows(settings).getChildAt(row) != view);
		// The answer counts as arrived only when the progress bar is gone and the row has been
		// rebuilt.
		until("the camera's answer", 5000, () -> progress.getVisibility() != View.VISIBLE && rows(settings).getChildAt(row) != view);
	}

	private static int shown(Settings settings, int row) {
		View view = rows(settings).getChildAt(row);
		Spinner spinner = view.findViewById(R.id.spinner1);
		// A switch is read as 1 or 0, so its result compares directly with the pick column of the
		// table.
		return spinner.getVisibility() == View.VISIBLE ? spinner.getSelectedItemPosition()
				: ((Switch) view.findViewById(R.id.settingItemSwitch)).isChecked() ? 1 : 0;
	}

	@Test
	public void eachRecordingOptionIsKeptByTheCameraAndShownInItsRow() throws Exception {
		Settings settings = openSettings();
		// row, element, the pick (spinner position or the switch's new state), the value the camera keeps
		int[][] changes = { { 0, 112, 2, 3 }, { 1, 117, 0, 0 }, { 2, 114, 1, 1 }, { 3, 113, 4, 4 }, { 4, 115, 0, 0 },
				{ 5, 98, 2, 2 }, { 6, 103, 1, 1 }, { 7, 120, 8, 8 }, { 8, 121, 2, 2 }, { 9, 122, 3, 3 } };
		for (int[] c : changes) {
			change(settings, c[0], c[2]);
			assertEquals("element " + c[1], c[3], cameraElement(c[1])[1]);
			assertEquals("row " + c[0], c[2], shown(settings, c[0]));
		}
	}

	@Test
	public void aCameraWithoutParkingAndGSensorGetsNoRowsForThemAndTheRowsBelowStillOpen() throws Exception {
		// Both elements are set to 0xFF on the camera before the app reads its settings. The list
		// then has 12 rows, setupTime moves to index 8, and row 11 opens AboutDialog.
		askCamera(new SetElemPacket(1, 121, 0, 0xFF), 67);
		askCamera(new SetElemPacket(1, 122, 0, 0xFF), 67);
		Settings settings = openSettings();
		assertEquals(12, rows(settings).getCount());
		assertEquals(app.getString(R.string.wcvr_setting_setupTime), ((TextView) rows(settings).getChildAt(8).findViewById(R.id.settingItemName)).getText());
		open(settings, 11, AboutDialog.class);
	}

	// ---- jobs 8-11: the rows that open a dialog ----

	@SuppressWarnings("unchecked")
	private static <T extends Dialog> T open(Settings settings, int row, Class<T> type) {
		ListView list = rows(settings);
		// Position and id are both the row index, the same click a tap on the row delivers.
		list.performItemClick(list.getChildAt(row), row, row);
		// Dialogs shown earlier do not count: the latest dialog must be of the asked type and
		// showing.
		until(type.getSimpleName(), 8000, () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		// The unchecked cast matches the type, because the wait checked isInstance.
		return (T) ShadowDialog.getLatestDialog();
	}

	private static NumberPicker picker(Dialog d, int id) {
		return d.findViewById(id);
	}

	private static LocalDateTime shownTime(Dialog d) {
		return LocalDateTime.of(picker(d, R.id.yearPicker).getValue(), picker(d, R.id.monthPicker).getValue(), picker(d, R.id.dayPicker).getValue(),
				picker(d, R.id.hourPicker).getValue(), picker(d, R.id.minPicker).getValue(), picker(d, R.id.secPicker).getValue());
	}

	private LocalDateTime cameraTime() throws Exception {
		// Elements 82 and 84 give {hi, lo} pairs, and 83 and 85 contribute only hi. For example,
		// 82 holding {31, 2} gives year 2031 and month 2.
		int[] ym = cameraElement(82), hm = cameraElement(84);
		return LocalDateTime.of(2000 + ym[0], ym[1], cameraElement(83)[0], hm[0], hm[1], cameraElement(85)[0]);
	}

	private static boolean near(LocalDateTime a, LocalDateTime b) {
		// Tolerance of under 60 s either way, because the clocks move while dialogs open and
		// replies travel.
		return Math.abs(Duration.between(a, b).toSeconds()) < 60;
	}

	@Test
	public void timeRowShowsTheCamerasClockAndSetsIt() throws Exception {
		Settings settings = openSettings();
		SettingTimeDialog time = open(settings, 10, SettingTimeDialog.class);
		assertTrue(near(LocalDateTime.now(), shownTime(time)));
		LocalDateTime set = LocalDateTime.of(2031, 2, 14, 9, 30, 0);
		picker(time, R.id.yearPicker).setValue(2031);
		picker(time, R.id.monthPicker).setValue(2);
		picker(time, R.id.dayPicker).setValue(14);
		picker(time, R.id.hourPicker).setValue(9);
		picker(time, R.id.minPicker).setValue(30);
		picker(time, R.id.secPicker).setValue(0);
		time.findViewById(R.id.time_setup_confirm).performClick();
		until("the dialog to close", 8000, () -> !time.isShowing());
		// The camera is polled until its clock is within a minute of the time set by hand.
		until("the camera's clock", 8000, () -> near(set, call(this::cameraTime)));

		SettingTimeDialog auto = open(settings, 10, SettingTimeDialog.class);
		// Reopening must show the time that was just set, read back from the camera.
		assertTrue(near(set, shownTime(auto)));
		auto.findViewById(R.id.time_setup_auto).performClick();
		until("the dialog to close", 8000, () -> !auto.isShowing());
		// The auto button must bring the camera's clock back near the phone's current time.
		until("the camera's clock", 8000, () -> near(LocalDateTime.now(), call(this::cameraTime)));
	}

	/**
	 * Wraps checked exceptions as AssertionError so throwing calls fit inside until() conditions.
	 */
	private static <T> T call(Callable<T> c) {
		try {
			return c.call();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void formatRowEmptiesTheCard() throws Exception {
		Settings settings = openSettings();
		// The card's file system is read from the camera, which can take up to 10 s.
		until("the card's files", 10000, () -> DxtWiFi.sdCard.getRootDirectory() != null);
		FsDirectory dcim = DxtWiFi.sdCard.getRootDirectory().getEntry("DCIM").getDirectory();
		// Before formatting, DCIM must contain 100MEDIA, so the emptiness checked afterwards shows
		// a real change.
		assertNotNull(dcim.getEntry("100MEDIA"));
		FormatDialog format = open(settings, 11, FormatDialog.class);
		assertEquals(app.getString(R.string.format_prompt), ((TextView) format.findViewById(R.id.format_message)).getText());
		format.findViewById(R.id.format_confirm).performClick();
		until("the format", 15000, () -> !format.isShowing());
		assertEquals(app.getString(R.string.format_done), ShadowToast.getTextOfLatestToast());
		assertTrue(DxtWiFi.sdCard.getFormatDone());
		// getEntry can throw while the new root is being read, hence call(); a null DCIM means not
		// yet ready.
		until("the new root", 5000, () -> call(() -> DxtWiFi.sdCard.getRootDirectory().getEntry("DCIM")) != null);
		Iterator<?> files = DxtWiFi.sdCard.getRootDirectory().getEntry("DCIM").getDirectory().iterator();
		// After formatting, every name left in DCIM starts with a dot, so no media folder or file
		// remains there.
		while (files.hasNext())
			assertTrue(((de.waldheinz.fs.FsDirectoryEntry) files.next()).getName().startsWith("."));
		assertEquals(null, DxtWiFi.sdCard.getRootDirectory().getEntry("LOGO.JPG"));
	}

	/**
	 * Sets the text directly, with no key events, the same way for every field.
	 */
	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	@Test
	public void wifiRowShowsTheCamerasWifiAndChangesIt() throws Exception {
		Settings settings = openSettings();
		SDInfoSettingDialog wifi = open(settings, 12, SDInfoSettingDialog.class);
		// The fields fill in only when the camera answers, so the test waits for the SSID before
		// reading the rest.
		until("the camera's Wi-Fi", 5000, () -> "WCVR-CAM".equals(((EditText) wifi.findViewById(R.id.ap_ssid_name)).getText().toString()));
		assertEquals("12345678", ((EditText) wifi.findViewById(R.id.ap_ssid_key)).getText().toString());
		assertEquals("0", ((EditText) wifi.findViewById(R.id.edit_ip_3)).getText().toString());
		assertEquals(5, ((Spinner) wifi.findViewById(R.id.channel_spinner)).getSelectedItemPosition());

		type(wifi, R.id.ap_ssid_name, "");
		wifi.findViewById(R.id.setting_confirm).performClick();
		// The empty SSID is rejected at once with an alert, so no wait is needed before checking
		// it.
		assertEquals(app.getString(R.string.invalid_SSID), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(wifi, R.id.ap_ssid_name, "MYCAR");
		// A five-character key is rejected the same way, with invalid_ap_kry.
		type(wifi, R.id.ap_ssid_key, "short");
		wifi.findViewById(R.id.setting_confirm).performClick();
		assertEquals(app.getString(R.string.invalid_ap_kry), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		type(wifi, R.id.ap_ssid_key, "road-trip-9");
		type(wifi, R.id.edit_ip_3, "5");
		((Spinner) wifi.findViewById(R.id.channel_spinner)).setSelection(10);
		wifi.findViewById(R.id.setting_confirm).performClick();
		until("the alert", 8000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.upadte_wifi_info).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The camera's own copy is parsed from the reply at offset 48, independent of what the
		// dialog shows.
		byte[] reply = askCamera(new QueryWiFiInfoPacket(), 11);
		WiFiInfo kept = new WiFiInfo(reply, 48);
		assertEquals("MYCAR", kept.getApSSID().getName());
		assertEquals("road-trip-9", kept.getApSSID().getKey());
		assertEquals(11, kept.getChannel());
		// The 5 typed into the third IP box becomes the third part of the stored address.
		assertEquals("127.0.5.1", kept.getIP());
		// Accepting the update alert must close the Wi-Fi dialog as well.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("the Wi-Fi dialog to close", 2000, () -> !wifi.isShowing());
	}

	@Test
	public void aboutRowShowsTheFirmwareVersion() {
		Settings settings = openSettings();
		AboutDialog about = open(settings, 13, AboutDialog.class);
		String text = ((TextView) about.findViewById(R.id.about_message)).getText().toString();
		// The message must end with a newline, "Ver 3.1.2" and the card's sub-version appended
		// directly.
		assertTrue(text, text.endsWith("\nVer 3.1.2" + DxtWiFi.sdCard.getSubVersion()));
	}

	// ---- job 12 ----

	@Test
	public void backFromSettingsAsksThenReturnsToTheLiveView() {
		Settings settings = openSettings();
		until("the live view's render thread to end", 5000, () -> MjpegView.finishDone); // Back is ignored till then
		// Only a key-down is sent, and it is enough to raise the exit question.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until("the question", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_setting), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting makes the app start DV_MainMenu again; storing it in live lets tearDown stop
		// it.
		live = next(DV_MainMenu.class);
		// Frames are counted from here, so the wait proves that new frames arrive after returning.
		long before = DxtWiFi.sdCard.getReceiveJpegFrames();
		until("frames again", 5000, () -> DxtWiFi.sdCard.getReceiveJpegFrames() > before + 3 && DV_MainMenu.bmpQueueTemp.isEmpty());
	}

	// ---- the engine's paths under these jobs ----

	private static void connect() {
		// Starts the engine in WCVR dual mode without any screen, so live stays null.
		DxtWiFi.startSDCard(RuntimeEnvironment.getApplication(), DxtWiFi.LIB_MODE_WCVR_DUAL);
		until("the camera", 5000, () -> DxtWiFi.sdCard.isCardConnected());
	}

	@Test
	public void framesWithAPieceMissingAreDroppedAndCounted() {
		connect();
		List<MjpegInfo> shown = new ArrayList<>();
		// Only what == 0 messages are collected. add returns true, which marks them handled, and
		// other messages are left unhandled.
		DxtWiFi.sdCard.setLiveViewHandler(new Handler(Looper.getMainLooper(), m -> m.what == 0 && shown.add((MjpegInfo) m.obj)));
		camera.setDropPercent(20);
		DxtWiFi.sdCard.startLiveView();
		until("lost and whole frames", 10000, () -> DxtWiFi.sdCard.getIncompleteJpegFrames() > 2 && shown.size() > 2);
		DxtWiFi.sdCard.stopLiveView();
		// Every shown frame and every incomplete one must be among those received. For example, 30
		// received, 4 incomplete and 20 shown passes; any remainder was received but neither shown
		// nor counted incomplete.
		assertTrue(DxtWiFi.sdCard.getReceiveJpegFrames() >= DxtWiFi.sdCard.getIncompleteJpegFrames() + shown.size());
		// Frames that were shown were decoded whole, as a 480-pixel-high bitmap.
		for (MjpegInfo frame : shown)
			assertEquals(480, frame.getBmp().getHeight());
	}

	@Test
	public void aChangeWithNoAnswerFailsAfterItsRetriesAndAQueryIsSentAgain() throws Exception {
		connect();
		List<Object> answers = new ArrayList<>();
		// Every answer object is kept: Booleans for changes and, as the end of the test checks, a
		// List for the clock.
		DxtWiFi.sdCard.addDeviceParameterInfHandler(new Handler(Looper.getMainLooper(), m -> answers.add(m.obj)));
		camera.setMuted(true);
		DxtWiFi.sdCard.setFreq(1);
		// With the camera silent, the change has to give up by itself and report false within 10
		// s.
		until("the change to fail", 10000, () -> answers.contains(false));
		camera.setMuted(false);
		// The silent camera kept its old value 0; the second call below must then succeed with
		// true and store 1.
		assertEquals(0, cameraElement(103)[1]);
		DxtWiFi.sdCard.setFreq(1);
		until("the next change", 5000, () -> answers.contains(true));
		assertEquals(1, cameraElement(103)[1]);

		camera.setMuted(true);
		// The camera stays silent for the first 300 ms, so the first clock query goes unanswered.
		long asked = System.currentTimeMillis();
		DxtWiFi.sdCard.getWcvrCurrentTime();
		until("the query to go out", 1000, () -> System.currentTimeMillis() - asked > 300);
		camera.setMuted(false);
		until("the clock, asked again", 12000, () -> answers.get(answers.size() - 1) instanceof List);
		// The List arriving no sooner than 4 s after asking shows that the query was sent again,
		// not answered late.
		assertTrue(System.currentTimeMillis() - asked >= 4000);
		assertEquals(4, ((List<?>) answers.get(answers.size() - 1)).size());
	}

	@Test
	public void aCameraWithoutParkingOnlyKeepsTheGSensorRowAndTheRowsBelowStillOpen() throws Exception {
		askCamera(new SetElemPacket(1, 121, 0, 0xFF), 67);
		Settings settings = openSettings();
		// With only element 121 set to 0xFF, one row goes away, leaving 13. Row 8 then changes
		// element 122 while 121 stays at 0xFF, and row 12 opens AboutDialog.
		assertEquals(13, rows(settings).getCount());
		change(settings, 8, 2);
		assertEquals(2, cameraElement(122)[1]);
		assertEquals(0xFF, cameraElement(121)[1]);
		open(settings, 12, AboutDialog.class);
	}

	@Test
	public void wifiConfirmBeforeTheCamerasAnswerIsIgnored() throws Exception {
		Settings settings = openSettings();
		// Silenced before the dialog opens, so its fields never fill from the camera; confirming
		// must then leave the dialog open.
		camera.setMuted(true);
		SDInfoSettingDialog wifi = open(settings, 12, SDInfoSettingDialog.class);
		type(wifi, R.id.ap_ssid_name, "MYCAR");
		wifi.findViewById(R.id.setting_confirm).performClick();
		assertTrue(wifi.isShowing());
	}

	@Test
	public void aWifiChangeCancelledWhileTheCameraIsSilentIsNotSentAgain() throws Exception {
		Settings settings = openSettings();
		SDInfoSettingDialog wifi = open(settings, 12, SDInfoSettingDialog.class);
		// The fields are filled first, so confirm is accepted; only the reply to the change is
		// then withheld.
		until("the camera's Wi-Fi", 5000, () -> "WCVR-CAM".equals(((EditText) wifi.findViewById(R.id.ap_ssid_name)).getText().toString()));
		camera.setMuted(true);
		type(wifi, R.id.ap_ssid_name, "MYCAR");
		wifi.findViewById(R.id.setting_confirm).performClick();
		// Cancel is pressed straight after confirm, while the change is still unanswered.
		wifi.findViewById(R.id.setting_cancel).performClick();
		long cancelled = System.currentTimeMillis();
		// Waits over 9 s, past the 8 s round named in the label, then requires that no
		// update-timeout toast appeared.
		until("a round of 8 s", 12000, () -> System.currentTimeMillis() - cancelled > 9000);
		assertFalse(ShadowToast.showedToast(app.getString(R.string.updateInfo_Timeout)));
	}
}
