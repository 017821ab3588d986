package com.peldenex.wifi.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;

import camera.CameraStandIn;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;

/** Starts the camera stand-in on a free port of 127.0.0.1 and points the app's settings at it. */
public final class TestCamera {
	private TestCamera() {
	}

	/** The permissions Splash asks for. */
	public static final String[] PERMISSIONS = { Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_PHONE_STATE };

	/** The phone as the app expects it: those permissions granted, and Wi-Fi on. */
	public static void phoneReady(Application app) {
		shadowOf(app).grantPermissions(PERMISSIONS);
		app.getSystemService(WifiManager.class).setWifiEnabled(true);
	}

	public static CameraStandIn start() throws IOException {
		CameraStandIn camera = CameraStandIn.start(0);
		try (DatagramSocket free = new DatagramSocket(0)) {
			DxtWiFiManager.commandPort = free.getLocalPort();
		}
		DxtWiFiManager.dataPort = camera.getPort();
		DxtWiFiManager.searchAddress = "127.0.0.1";
		return camera;
	}

	/** Closes the app's side of the connection and the stand-in. */
	public static void stop(CameraStandIn camera) {
		if (DxtWiFiManager.instance != null)
			DxtWiFiManager.instance.closeDevice();
		camera.close();
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static DxtWiFiManager manager() {
		return DxtWiFiManager.instance;
	}
}
