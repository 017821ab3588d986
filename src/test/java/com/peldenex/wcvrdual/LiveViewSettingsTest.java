package com.peldenex.wcvrdual;

import static com.peldenex.wifi.api.TestCamera.manager;
import static com.peldenex.wifi.api.TestCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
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
import com.peldenex.wifi.api.TestCamera;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.DvQueryPacket;
import unnamed.Packet;
import unnamed.QueryElemPacket;
import unnamed.QueryWiFiInfoPacket;

/** Jobs 4-12: live view, the lens, and the camera's settings, from the screens a user uses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class LiveViewSettingsTest {
	private CameraStandIn camera;
	private Application app;
	private ActivityController<DV_MainMenu> live;

	@Before
	public void setUp() throws Exception {
		camera = TestCamera.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		app.getSystemService(WifiManager.class).setWifiEnabled(true);
	}

	@After
	public void tearDown() {
		if (live != null && !live.get().isFinishing())
			live.pause().stop();
		TestCamera.stop(camera);
	}

	/** Splash, MainMenu, then its live view button: DV_MainMenu, as a user opens the live view. */
	private DV_MainMenu openLiveView() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor("the camera", 5000, () -> DxtWiFi.sdCard.isCardConnected());
		MainMenu menu = (MainMenu) next(splash).get();
		menu.findViewById(R.id.liveViewButton).performClick();
		live = (ActivityController<DV_MainMenu>) next(menu);
		return live.get();
	}

	/** The activity that from started, built and shown. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ActivityController<? extends Activity> next(Activity from) {
		Intent[] intent = new Intent[1];
		waitFor("the next screen after " + from.getClass().getSimpleName(), 5000,
				() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			Class<? extends Activity> type = (Class) Class.forName(intent[0].getComponent().getClassName());
			return Robolectric.buildActivity(type, intent[0]).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Live view, then its settings button: the Settings screen. */
	private Settings openSettings() {
		DV_MainMenu dv = openLiveView();
		View setup = dv.findViewById(R.id.setupImageButton);
		waitFor("the start delay", 5000, () -> setup.isEnabled() && dv.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		setup.performClick();
		ActivityController<? extends Activity> settings = next(dv);
		live.pause().stop();
		return (Settings) settings.get();
	}

	// ---- the camera's side, asked directly ----

	private byte[] askCamera(Packet request, int command) throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			s.setSoTimeout(2000);
			s.send(new DatagramPacket(request.getData(), request.getLength(), InetAddress.getLoopbackAddress(), camera.getPort()));
			DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
			do
				s.receive(reply);
			while ((reply.getData()[7] & 0xFF) != command);
			return java.util.Arrays.copyOf(reply.getData(), reply.getLength());
		}
	}

	/** The element as the camera holds it: {hi, lo}. */
	private int[] cameraElement(int id) throws Exception {
		byte[] reply = askCamera(new QueryElemPacket(1, id, 0, 0), 68);
		for (Object e : new DvQueryPacket(reply, reply.length).getElements())
			if (((ElemIdInfo) e).getId() == id)
				return new int[] { ((ElemIdInfo) e).getHiValue(), ((ElemIdInfo) e).getLoValue() };
		throw new AssertionError("the camera has no element " + id);
	}

	// ---- job 4 ----

	@Test
	public void liveViewShowsTheCamerasFramesUntilPaused() {
		DV_MainMenu dv = openLiveView();
		assertEquals("Front camera", text(dv, R.id.fps_text));
		waitFor("frames on the screen", 5000, () -> DxtWiFi.sdCard.getReceiveJpegFrames() > 3
				&& DV_MainMenu.mjpegInfo != null && DV_MainMenu.bmpQueueTemp.isEmpty());
		assertEquals(640, DV_MainMenu.mjpegInfo.getBmp().getWidth());
		assertFalse(MjpegView.finishDone);
		assertEquals(0, DxtWiFi.sdCard.getIncompleteJpegFrames());
		live.pause();
		long frames = DxtWiFi.sdCard.getReceiveJpegFrames();
		waitFor("a while", 5000, () -> System.currentTimeMillis() % 1 == 0 && sleep(500));
		assertEquals(frames, DxtWiFi.sdCard.getReceiveJpegFrames());
		live.stop();
		waitFor("the view to stop", 5000, () -> MjpegView.finishDone);
	}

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
		camera.setRearLens(false);
		lens.performClick();
		waitFor("the refusal", 8000, () -> lens.isEnabled());
		assertEquals(app.getString(R.string.no_rear_lens), ShadowToast.getTextOfLatestToast());
		assertEquals("Front camera", text(dv, R.id.fps_text));
		camera.setRearLens(true);
		lens.performClick();
		waitFor("the rear lens", 8000, () -> lens.isEnabled());
		assertEquals("Rear camera", text(dv, R.id.fps_text));
		assertEquals(R.drawable.rearliveview_72, shadowOf(((android.widget.ImageButton) lens).getDrawable()).getCreatedFromResId());
		assertEquals(1, cameraElement(141)[1]);
	}

	// ---- job 6 ----

	@Test
	public void settingsButtonStopsLiveViewAndOpensTheCamerasSettings() {
		Settings settings = openSettings();
		ListView list = settings.findViewById(R.id.setting_list);
		assertEquals(14, list.getChildCount());
		assertEquals(app.getString(R.string.wcvr_setting_Resolution), ((TextView) list.getChildAt(0).findViewById(R.id.settingItemName)).getText());
		assertEquals(app.getString(R.string.resolution_1080P), ((Spinner) list.getChildAt(0).findViewById(R.id.spinner1)).getSelectedItem());
		assertEquals(3 + 6, ((Spinner) list.getChildAt(7).findViewById(R.id.spinner1)).getSelectedItemPosition() + 6);
	}
}
