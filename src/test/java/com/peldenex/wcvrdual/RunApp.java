/*
 * Runs the app end to end under Robolectric for a set time, following screens as the app starts
 * them. run() builds Splash and then, every 200 ms, runs the main looper and prints the followed
 * screen's summary when it changes. It also builds any activity the app has asked for in its own
 * package, and prints new toasts and dialogs. texts() supplies the visible text of a view tree for
 * those summaries.
 */
package com.peldenex.wcvrdual;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.TestCamera;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host that starts the app as a phone would: Robolectric is the phone. It grants the
 * permissions Splash asks for, turns Wi-Fi on, opens the launcher activity and each activity the
 * app starts, and prints what the screen shows as it changes. The camera's address and ports are
 * the app's settings (-Ddxt.searchAddress, -Ddxt.dataPort, -Ddxt.commandPort).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	/**
	 * Runs the single test through JUnit as a program and exits with 0 on success, 1 otherwise.
	 */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(RunApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestCamera.phoneReady(app);
		Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
		String shown = "";
		Toast toast = null;
		Dialog dialog = null;
		// The run length in seconds, taken from the run.seconds system property or 20 if it is
		// unset.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 20);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String now = screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"" + texts(screen.getWindow().getDecorView());
			if (!now.equals(shown))
				System.out.println("screen: " + (shown = now));
			Intent next = shadowOf(app).getNextStartedActivity();
			// Only activities of the app's own package are built; intents for other packages or
			// without a component are skipped. A built activity replaces the screen being
			// followed.
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName(), true,
						getClass().getClassLoader()).asSubclass(Activity.class), next).setup().get();
			// Compared by identity, so each new toast prints once.
			if (ShadowToast.getLatestToast() != toast && (toast = ShadowToast.getLatestToast()) != null)
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			if (ShadowDialog.getLatestDialog() != dialog && (dialog = ShadowDialog.getLatestDialog()) != null)
				System.out.println("dialog:" + texts(dialog.getWindow().getDecorView()));
			Thread.sleep(200);
		}
	}

	private static String texts(View view) {
		// A shown, non-empty TextView gives its text in brackets. Any other view gives its
		// children's texts joined depth first, so hidden and empty views add nothing.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			return " [" + ((TextView) view).getText() + "]";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
