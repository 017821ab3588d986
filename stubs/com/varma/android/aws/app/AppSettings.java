/*
 * Small stand-in for the outside Android web-server library com.varma.android.aws, written for
 * this app. It holds only what the app calls.
 */
package com.varma.android.aws.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Remembers whether the local HTTP service has been started.
 */
public class AppSettings {
	private static final String PREF_SERVICE_STARTED = "aws_service_started";

	public static void setServiceStarted(Context context, boolean started) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putBoolean(PREF_SERVICE_STARTED, started).apply();
	}
}
