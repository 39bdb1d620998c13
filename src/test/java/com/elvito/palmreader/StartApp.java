/*
 * Runs the app once under Robolectric and prints what is on screen. start() clears state with
 * TestBooks.reset and, unless told not to, starts ContentServer on stubs/server. It then builds
 * the launcher activity, lets the main looper run, and dumps the visible text, the latest dialog
 * and the latest toast. print walks the decor view tree depth first.
 */
package com.elvito.palmreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

/**
 * The app's start (mvn -q test -Dtest=StartApp): plays the host's part. It starts the
 * content-server stand-in (unless -DnoServer=true), launches the manifest's MAIN/LAUNCHER activity, runs the main looper
 * for a few seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestBooks.reset();
		// Boolean.getBoolean reads a system property, so only -DnoServer=true skips the server;
		// server then stays null and the finally block does not call stop.
		ContentServer server = Boolean.getBoolean("noServer") ? null : ContentServer.start(new File("stubs/server"));
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// asSubclass throws ClassCastException if the manifest's launcher component is not an
			// Activity.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Forty rounds of a 100 ms real sleep followed by an idle give background work about 4
			// s to post results, which idle then runs on the main thread.
			for (int i = 0; i < 40; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + launcher.getSimpleName() + " ==");
			print(activity.getWindow().getDecorView());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
						+ shadowOf(dialog).getMessage());
			}
			if (ShadowToast.shownToastCount() > 0) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private static void print(View view) {
		// isShown is false for every view under a hidden ancestor, so returning here skips the
		// whole hidden subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
