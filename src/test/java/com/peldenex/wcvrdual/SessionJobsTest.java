package com.peldenex.wcvrdual;

import static com.peldenex.wifi.api.TestCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import camera.CameraStandIn;

import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.api.TestCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1-3 and 24-29: start, connect, log in, the logo, the new-recording notice, a lost
 * connection, exit, the download folder and log out, from the screens a user uses.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
	/** The statuses MainMenu.exit() passed to System.exit, which the guard below refuses. */
	private static final List<Integer> exits = new CopyOnWriteArrayList<Integer>();

	private CameraStandIn camera;
	private Application app;

	/**
	 * MainMenu.exit() ends with System.exit(0), partly from threads of its own that fire later. The
	 * guard refuses (and records) the exits that come from MainMenu.exit for the rest of the run: it
	 * stays, as such a thread may still be sleeping when this class ends.
	 */
	@BeforeClass
	public static void guardExit() {
		// Installed only when no security manager is set, and never removed. Both permission
		// checks are emptied, so only exit is affected.
		if (System.getSecurityManager() == null)
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkPermission(Permission perm, Object context) {
				}

				@Override
				public void checkExit(int status) {
					boolean app = false;
					// Walks the current stack, so the exit is refused only when MainMenu.exit is
					// among the callers, on whatever thread. Other System.exit calls go through.
					for (StackTraceElement e : new Throwable().getStackTrace())
						app |= e.getClassName().equals(MainMenu.class.getName()) && e.getMethodName().equals("exit");
					if (!app)
						return;
					exits.add(status);
					// Thrown back into MainMenu.exit, so the run goes on. A test may see it
					// surface, as in backThenConfirmUnlocksTheCameraAndExits.
					throw new SecurityException("System.exit(" + status + ") refused by the test");
				}
			});
	}

	@Before
	public void setUp() throws Exception {
		camera = TestCamera.start();
		app = RuntimeEnvironment.getApplication();
		TestCamera.phoneReady(app);
		// Cleared here so that a test sees only the exits recorded after its setUp.
		exits.clear();
	}

	@After
	public void tearDown() {
		TestCamera.stop(camera);
	}

	/** Splash → (camera found) → MainMenu, logged in as admin with the card mounted. */
	private ActivityController<MainMenu> openMainMenu() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The started intent is read only after the card has connected.
		waitFor("the camera", 10000, () -> DxtWiFi.sdCard.isCardConnected());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class, next).setup();
		// MainMenu logs in and mounts the card by itself. Callers get it once the file system is
		// ready.
		waitFor("the card mounted", 10000, () -> DxtWiFi.sdCard.isFileSystemReady());
		return menu;
	}

	/** Runs the main looper, its clock going forward, until the condition holds (timers, polls). */
	private static void passTime(String what, long millis, BooleanSupplier condition) {
		waitFor(what, millis, () -> {
			// Each check moves the main looper's clock 250 ms and runs the tasks that fall due, so
			// timers posted by the app fire while waitFor polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.getAsBoolean();
		});
	}

	private String text(int id) {
		return app.getString(id);
	}

	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private static String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	private static boolean started(List<Intent> intents, Class<?> activity) {
		for (Intent i : intents)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()))
				return true;
		return false;
	}

	private static List<Intent> startedBy(Activity activity) {
		List<Intent> all = new ArrayList<Intent>();
		// Takes started intents, oldest first, until none are left.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;)
			all.add(i);
		return all;
	}

	// ---- job 1 ----

	@Test
	public void permissionRequestDeniedClosesSplashGrantedOpensMainMenu() {
		// Only location is denied. The results built below grant every other permission Splash
		// asks for.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Splash denied = Robolectric.buildActivity(Splash.class).setup().get();
		// Splash asks with request code 1, and the answer is delivered by hand with the same code
		// and list.
		assertEquals(1, shadowOf(denied).getLastRequestedPermission().requestCode);
		String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
		int[] results = new int[asked.length];
		for (int i = 0; i < asked.length; i++)
			results[i] = asked[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) ? PackageManager.PERMISSION_DENIED
					: PackageManager.PERMISSION_GRANTED;
		denied.onRequestPermissionsResult(1, asked, results);
		// One denied permission is enough to finish Splash without starting MainMenu.
		assertTrue(denied.isFinishing());
		List<Intent> opened = startedBy(denied);
		assertFalse(started(opened, MainMenu.class));
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, opened.get(0).getAction()); // the system's dialog

		// A fresh Splash given results that are all granted finishes and starts MainMenu.
		Splash granted = Robolectric.buildActivity(Splash.class).setup().get();
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		granted.onRequestPermissionsResult(1, asked, results);
		assertTrue(granted.isFinishing());
		assertTrue(started(startedBy(granted), MainMenu.class));
	}

	// ---- jobs 2 and 3 ----

	@Test
	public void withWifiOffMainMenuOffersAutoConnectThenFindsTheCameraAndLogsIn() {
		// Wi-Fi is off and the camera muted, so MainMenu finds nothing and shows the auto-connect
		// dialog, which must turn Wi-Fi on.
		app.getSystemService(WifiManager.class).setWifiEnabled(false);
		camera.setMuted(true);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor("MainMenu started", 5000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AutoConnectWiFiDialog);
		assertTrue(dialog.isShowing());
		assertEquals(text(R.string.autoConnect_TurnOnWiFi_Toast),
				((TextView) dialog.findViewById(R.id.auto_connect_status)).getText().toString());
		waitFor("Wi-Fi turned on by the dialog", 5000, () -> app.getSystemService(WifiManager.class).isWifiEnabled());

		// Once unmuted, the camera is found and the session logs in and mounts.
		camera.setMuted(false);
		waitFor("the card mounted", 15000, () -> DxtWiFi.sdCard.isFileSystemReady());
		// The toast names the address the camera was found at.
		assertEquals(text(R.string.device_found) + "127.0.0.1", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.progressBar1).getVisibility());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(1, prefs.getInt("loginStatus", 0)); // administrator
		assertTrue(new File(Environment.getExternalStorageDirectory(), "WCVRDUAL").isDirectory());
		// The dialog closes on a timer, so looper time is passed rather than just waited for.
		passTime("the dialog closed", 5000, () -> !dialog.isShowing());
	}

	@Test
	public void manualLoginDialogRefusesAWrongAccountAndTakesGuest() {
		MainMenu menu = openMainMenu().get();
		// Nothing on screen opens the dialog before a login failed: the app logs in as admin by itself.
		DxtWiFi.sdCard.authenticate("nobody", "wrong");
		// A failed login shows an AlertDialog titled login_fail, and the title check passes over
		// any older dialog.
		waitFor("the login dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title(ShadowAlertDialog.getLatestAlertDialog()).equals(text(R.string.login_fail)));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) first.findViewById(R.id.username_edit)).setText("still");
		((EditText) first.findViewById(R.id.password_edit)).setText("wrong");
		// A wrong account closes this dialog and opens a new one, which keeps the typed username.
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(first.isShowing());
		waitFor("the login dialog again", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != first);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.login_fail), title(second));
		assertEquals("still", ((EditText) second.findViewById(R.id.username_edit)).getText().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(0, prefs.getInt("loginStatus", -1)); // not logged in

		((EditText) second.findViewById(R.id.username_edit)).setText("guest");
		((EditText) second.findViewById(R.id.password_edit)).setText("guest");
		// guest/guest gives loginStatus 2 and saves the username. No further dialog appears, and
		// the card stays mounted.
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("logged in as guest", 5000, () -> prefs.getInt("loginStatus", -1) == 2);
		assertEquals("guest", prefs.getString("username", ""));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == second);
		assertTrue(DxtWiFi.sdCard.isFileSystemReady());
		assertFalse(menu.isFinishing());
	}

	@Test
	public void unmountableCardOrNoCardShowsTheDeviceErrorDialog() throws Exception {
		openMainMenu();
		// Between two sessions the card becomes unreadable: the next mount fails with error 101,
		// the login handler's DEVICE_ERROR (and not with the sectors read in the first session).
		TestCamera.manager().closeDevice();
		// The first session above mounted the card; the device is closed before the camera is made
		// unformatted.
		camera.makeUnformatted();
		// MainMenu is built without waiting for a mount, which fails here.
		openMainMenuWithoutMount();
		waitFor("the device error", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.device_error_title), title(error));
		// The message is the device error and the shutdown notice, on two lines.
		assertEquals(text(R.string.device_error) + "\n" + text(R.string.alert_shutdown), message(error));

		TestCamera.manager().closeDevice();
		// With this sector count reported, MainMenu has shown the no-card dialog by the end of its
		// setup, and no mount is tried.
		camera.setReportedSectors(65536);
		openMainMenuWithoutMount();
		AlertDialog noCard = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(noCard != error);
		assertEquals(text(R.string.device_error_title), title(noCard));
		assertEquals(text(R.string.no_card) + "\n" + text(R.string.alert_shutdown), message(noCard));
		assertFalse(DxtWiFi.sdCard.isFileSystemReady()); // not even tried
	}

	/**
	 * Like openMainMenu, but returns as soon as MainMenu is set up, without waiting for the file
	 * system.
	 */
	private MainMenu openMainMenuWithoutMount() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor("the camera", 10000, () -> DxtWiFi.sdCard.isCardConnected());
		return Robolectric.buildActivity(MainMenu.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	// ---- job 24 ----

	@Test
	public void cardLogoIsShownOnceThenKeptBySplash() {
		// Resets the statics that record whether the logo was shown and Splash's copy of it, so
		// the first session shows it.
		MainMenu.setLogoDisplaySts(false);
		Splash.logo = null;
		MainMenu menu = openMainMenu().get();
		// MainMenu starts LogoDisplayDialog once it has the card's logo, which it keeps in
		// MainMenu.logo.
		waitFor("the logo screen", 10000, () -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent logo = shadowOf(menu).getNextStartedActivity();
		assertEquals(LogoDisplayDialog.class.getName(), logo.getComponent().getClassName());
		assertNotNull(MainMenu.logo);
		LogoDisplayDialog shown = Robolectric.buildActivity(LogoDisplayDialog.class, logo).setup().get();
		assertNotNull(((ImageView) shown.findViewById(R.id.logo_image)).getDrawable());
		shown.findViewById(R.id.logo_close).performClick();
		assertTrue(shown.isFinishing());

		// Once shown, a new session's MainMenu leaves the logo to Splash.
		TestCamera.manager().closeDevice();
		// A second session after the device is closed: Splash now gets the logo and MainMenu
		// starts nothing.
		MainMenu again = openMainMenu().get();
		waitFor("Splash's logo", 10000, () -> Splash.logo != null);
		assertNull(shadowOf(again).getNextStartedActivity());
		// Cleared again so that later tests start with the logo not yet shown.
		MainMenu.setLogoDisplaySts(false);
	}

	// ---- job 25 ----

	@Test
	public void newRecordingOnTheCameraIsAnnounced() throws Exception {
		openMainMenu();
		// Cleared first, so that the flag being true afterwards comes from this notice.
		DxtWiFi.sdCard.receiveNewData = false;
		camera.newData();
		waitFor("the notice", 5000, () -> text(R.string.newData_In).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(DxtWiFi.sdCard.receiveNewData);
	}

	// ---- job 26 ----

	@Test
	public void silentCameraOrLostWifiShowsTheDisconnectedDialog() {
		openMainMenu();
		String lost = text(R.string.wifi_disconnected) + "\n" + text(R.string.alert_shutdown);
		camera.setMuted(true);
		// Muted, the camera stops answering. The app notices on a timer, so up to 30 s of looper
		// time are passed.
		passTime("the silence noticed", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog silent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.wifi_state), title(silent));
		assertEquals(lost, message(silent));
		// The silence alone shows the dialog but leaves the card connected.
		assertTrue(DxtWiFi.sdCard.isCardConnected());

		camera.setMuted(false);
		// A Wi-Fi network-state broadcast carrying a disconnected NetworkInfo. Its receiver runs
		// on the main looper, hence the idle below.
		Intent disconnected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		disconnected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(disconnected);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(wifi != silent);
		assertEquals(text(R.string.wifi_state), title(wifi));
		assertEquals(lost, message(wifi));
		// Unlike the silence, losing Wi-Fi disconnects the card.
		assertFalse(DxtWiFi.sdCard.isCardConnected());
	}

	// ---- job 27 ----

	@Test
	public void backThenConfirmUnlocksTheCameraAndExits() {
		MainMenu menu = openMainMenu().get();
		// Back only asks first; nothing exits until the prompt is confirmed.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.exiting_title), title(prompt));
		assertTrue(exits.isEmpty());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The guard's SecurityException can come out of waitFor when exit runs on the main looper
		// during a poll. It is ignored, because exits already holds the status by then.
		try {
			waitFor("the exit", 5000, () -> !exits.isEmpty());
		} catch (SecurityException refused) {
			// exit() ran on the main looper, after the camera's answer
		}
		assertEquals(Collections.singletonList(0), exits);
		assertNull(menu.deviceParameterHandler); // the answer came before the 2 s fallback
		assertTrue(menu.isFinishing());
		// The temp file under the app's files directory is gone after exit.
		assertFalse(new File(app.getFilesDir(), "temp").exists());
	}

	@Test
	public void screenOffOrGoingToTheBackgroundExits() {
		openMainMenu();
		// Screen-off is handled by a broadcast receiver that runs on the main looper.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("the exit on screen off", 5000, () -> !exits.isEmpty());
		assertEquals(Collections.singletonList(0), exits);

		exits.clear();
		// A fresh MainMenu, with the running-task list saying a launcher is on top, so stopping it
		// counts as the app going to the background.
		ActivityController<MainMenu> again = Robolectric.buildActivity(MainMenu.class).setup();
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));
		again.pause().stop();
		assertTrue(again.get().isFinishing());
		waitFor("the exit in the background", 5000, () -> !exits.isEmpty());
		assertEquals(Collections.singletonList(0), exits);
	}

	/** The item as MainMenu's own options menu holds it. */
	private static MenuItem menuItem(MainMenu menu, int id) {
		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, and that call
		// must return true.
		Menu options = new PopupMenu(menu, menu.findViewById(R.id.progressBar1)).getMenu();
		assertTrue(menu.onCreateOptionsMenu(options));
		return options.findItem(id);
	}

	// ---- job 28 ----

	@Test
	public void downloadFolderIsChangedFromTheMenu() throws Exception {
		MainMenu menu = openMainMenu().get();
		assertTrue(menu.onOptionsItemSelected(menuItem(menu, R.id.action_edit_local_path)));
		Dialog folders = ShadowDialog.getLatestDialog();
		assertTrue(folders instanceof FoldersDialog);
		EditText name = (EditText) folders.findViewById(R.id.folder_edit);
		assertEquals("WCVRDUAL", name.getText().toString());

		// A blank name is refused with a toast, and the dialog stays open.
		name.setText("  ");
		folders.findViewById(R.id.folder_confirm).performClick();
		assertEquals(text(R.string.folder_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(folders.isShowing());

		name.setText("Trips");
		folders.findViewById(R.id.folder_confirm).performClick();
		assertFalse(folders.isShowing());
		assertEquals("Trips", PreferenceManager.getDefaultSharedPreferences(app).getString("localPath", ""));
		// The manager's private saveFolder is read by reflection, to check that the new name
		// reached it as well as the preferences.
		Field saveFolder = TestCamera.manager().getClass().getDeclaredField("saveFolder");
		saveFolder.setAccessible(true);
		assertEquals("Trips", saveFolder.get(TestCamera.manager()));
	}

	// ---- job 29 ----

	@Test
	public void logoutFromTheMenuForgetsTheAccountAndCloses() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Credentials are saved first, so that their removal by logout can be seen.
		prefs.edit().putString("username", "admin").putString("password", "admin").commit();
		MainMenu menu = openMainMenu().get();
		assertTrue(menu.onOptionsItemSelected(menuItem(menu, R.id.action_logout)));
		assertFalse(prefs.contains("username"));
		assertFalse(prefs.contains("password"));
		// Logout also disconnects the card and shows a dialog with the logout and shutdown
		// notices.
		assertFalse(DxtWiFi.sdCard.isCardConnected());
		AlertDialog out = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.action_logout), title(out));
		assertEquals(text(R.string.logged_out) + "\n" + text(R.string.alert_shutdown), message(out));
	}
}
