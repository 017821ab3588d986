package com.peldenex.wcvrdual;

import static com.peldenex.wifi.api.TestCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import camera.CameraStandIn;

import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.api.TestCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private CameraStandIn camera;

	@Before
	public void setUp() throws Exception {
		camera = TestCamera.start();
		Application app = RuntimeEnvironment.getApplication();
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

	@Test
	public void splashFindsTheCameraAndOpensTheCard() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor("the camera", 5000, () -> DxtWiFi.sdCard.isCardConnected());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
	}
}
