package com.peldenex.wcvrdual;

import static com.peldenex.wifi.api.TestCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import camera.CameraStandIn;

import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.api.TestCamera;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardBrowsingTest {
	private CameraStandIn camera;
	private Application app;

	@Before
	public void setUp() throws Exception {
		camera = TestCamera.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		((WifiManager) app.getSystemService(WifiManager.class)).setWifiEnabled(true);
	}

	@After
	public void tearDown() {
		TestCamera.stop(camera);
	}

	/** Splash, then MainMenu, which logs in and mounts the card. */
	private MainMenu openMainMenu() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor("the camera", 5000, () -> DxtWiFi.sdCard.isCardConnected());
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
		waitFor("the card's root", 10000, () -> DxtWiFi.sdCard.getRootDirectory() != null);
		return menu;
	}

	private static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String rowNames(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText()).append(' ');
		return s.toString().trim();
	}

	private SDBrowser openBrowser() {
		MainMenu menu = openMainMenu();
		menu.findViewById(R.id.fileViewButton).performClick();
		FolderMenu folders = Robolectric.buildActivity(FolderMenu.class, next(menu, FolderMenu.class)).setup().get();
		folders.findViewById(R.id.wcvrFileButton).performClick();
		SDBrowser browser = Robolectric.buildActivity(SDBrowser.class, next(folders, SDBrowser.class)).setup().get();
		waitFor("DCIM", 10000, () -> String.valueOf(browser.getTitle()).endsWith("/DCIM"));
		return browser;
	}

	@Test
	public void job13_chooseFileSource() {
		camera.setMuted(true);
		DxtWiFi.startSDCard(app, 3);
		FolderMenu offline = Robolectric.buildActivity(FolderMenu.class).setup().get();
		offline.findViewById(R.id.wcvrFileButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.no_shared_disc), shadowOf(dialog).getMessage().toString());
		camera.setMuted(false);
		SDBrowser browser = openBrowser();
		System.out.println("title " + browser.getTitle());
	}

	@Test
	public void job14_browseWithThumbnails() {
		SDBrowser browser = openBrowser();
		ListView list = browser.findViewById(R.id.fileListView);
		frames();
		System.out.println("rows " + rowNames(list));
		shadowOf(list).performItemClick(0);
		waitFor("100MEDIA", 10000, () -> String.valueOf(browser.getTitle()).endsWith("/100MEDIA"));
		frames();
		System.out.println("rows " + rowNames(list));
		waitFor("thumbs", 20000, () -> {
			frames();
			for (int i = 0; i < list.getChildCount(); i++)
				if (((ImageView) list.getChildAt(i).findViewById(R.id.thumb)).getDrawable() == null)
					return false;
			return true;
		});
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText() + " time "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.filetime)).getText() + " "
					+ ((ImageView) list.getChildAt(i).findViewById(R.id.thumb)).getDrawable());
	}
}
