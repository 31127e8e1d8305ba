/*
 * Runs the plug-in's full life once and prints each step instead of asserting: init, registerGCM,
 * a registration answer, one push message and unregistration. The system properties "message" and
 * "regId" replace the default message and id, so one run can try other bounds without editing
 * code. registerGCM stores the last play as now (0 days), so the default bounds of 0 and 30 are
 * expected to produce a notification. The back end runs on a free port and prints every request it
 * answers, so the output also shows the save and delete calls made to it.
 */
package com.ralrerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gcm.GCMRegistrar;
import com.ralrerix.backend.GCMBackend;
import com.ralrerix.battlefindthedifference2.GCMIntentService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Unity game's and GCM's part in one round trip, under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private static void gcm(String action, String extra, String value) {
		Robolectric.buildIntentService(GCMIntentService.class, new Intent(action).putExtra(extra, value)).create().handleIntent();
	}

	@Test
	public void run() throws Exception {
		String message = System.getProperty("message", "Come back and play!##0##30");
		GCMBackend backend = new GCMBackend(0);
		// setup() takes the activity through create, start and resume; here it serves as the
		// Context that init and the registrar use.
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = AndroidGCMPlugin.GSF_PACKAGE;
		shadowOf(activity.getPackageManager()).installPackage(gsf);

		AndroidGCMPlugin.getInstance().init(activity, backend.url());
		AndroidGCMPlugin.getInstance().registerGCM();
		// Prints the REGISTER intent the stub registrar started, or null if the plug-in did not
		// ask.
		System.out.println("registerGCM sent " + shadowOf(activity.getApplication()).getNextStartedService());

		gcm("com.google.android.c2dm.intent.REGISTRATION", "registration_id", System.getProperty("regId", "device-1"));
		System.out.println("registered: stored id '" + GCMRegistrar.getRegistrationId(activity) + "'");
		gcm("com.google.android.c2dm.intent.RECEIVE", "message", message);
		Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// getNotification(0) gives null when nothing was posted under id 0, which prints as "no
		// notification".
		System.out.println("message '" + message + "': " + (n == null ? "no notification"
				: "notification '" + n.extras.get(Notification.EXTRA_TITLE) + "': '" + n.extras.get(Notification.EXTRA_TEXT) + "'"));
		// Only the presence of the extra counts; the stub passes the stored id to onUnregistered.
		gcm("com.google.android.c2dm.intent.REGISTRATION", "unregistered", AndroidGCMPlugin.GSF_PACKAGE);
		System.out.println("unregistered: stored id '" + GCMRegistrar.getRegistrationId(activity) + "'");
		backend.server.stop(0);
	}
}
