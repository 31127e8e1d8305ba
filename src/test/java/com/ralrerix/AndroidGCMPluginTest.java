/*
 * Drives AndroidGCMPlugin under Robolectric by building GCMIntentService with the intents Google
 * services would deliver, then checks what changed: the shared prefs file, the services the app
 * started, the in-memory back end and the notification manager. setUp installs a fake Google
 * services package and starts a fresh GCMBackend, and init points the plug-in at it. tearDown
 * stops that server. The plug-in comes from getInstance, so state such as the init URL and
 * settingsActivityHandler carries over between tests unless a test puts it back.
 */
package com.ralrerix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.ralrerix.backend.GCMBackend;
import com.ralrerix.battlefindthedifference2.GCMIntentService;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidGCMPluginTest {
	/**
	 * Answers to registration arrive under this action; the stub base service reads
	 * registration_id, unregistered or error from it, in that order.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * GCMRegistrar keeps regId in this same file, so both the registration id and the plug-in's
	 * last-play value are read here.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	private final AndroidGCMPlugin plugin = AndroidGCMPlugin.getInstance();
	private GCMBackend backend;

	@Before
	public void setUp() throws Exception {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = AndroidGCMPlugin.GSF_PACKAGE;
		// Without this package, GCMRegistrar.checkDevice throws, so every test needs it except the
		// one that deletes it.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		// Port 0 lets the OS pick a free port; url() then reports the real one.
		backend = new GCMBackend(0);
		plugin.init(app, backend.url());
	}

	@After
	public void tearDown() {
		backend.server.stop(0);
	}

	/** Hands the service an intent as Android does when GCM sends one. */
	private void gcm(String action, String extra, String value) {
		// create() runs onCreate and handleIntent runs onHandleIntent on this thread, so prefs and
		// notifications are already written when this returns.
		Robolectric.buildIntentService(GCMIntentService.class, new Intent(action).putExtra(extra, value)).create().handleIntent();
	}

	@Test
	public void registerRecordsLastPlayAndAsksGcmOnlyWithoutStoredId() throws Exception {
		plugin.registerGCM();
		// parse throws when the value is missing (the "" default) or not in DateTimeFormat, which
		// fails the test; that is the whole last-play check.
		new SimpleDateFormat(AndroidGCMPlugin.DateTimeFormat).parse(prefs.getString(AndroidGCMPlugin.PrefLastPlay, ""));
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(AndroidGCMPlugin.REQUEST_REGISTRATION_INTENT, register.getAction());
		assertEquals(AndroidGCMPlugin.GSF_PACKAGE, register.getPackage());
		assertEquals(AndroidGCMPlugin.Sender_ID, register.getStringExtra("sender"));

		gcm(REGISTRATION, "registration_id", "dev-1");
		// Once dev-1 is stored, a second registerGCM must start no service.
		plugin.registerGCM();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deviceWithoutGoogleServicesThrowsAfterRecordingLastPlay() {
		shadowOf(app.getPackageManager()).deletePackage(AndroidGCMPlugin.GSF_PACKAGE);
		assertThrows(UnsupportedOperationException.class, plugin::registerGCM);
		// Last play is expected to be stored even though the device check threw.
		assertTrue(prefs.contains(AndroidGCMPlugin.PrefLastPlay));
	}

	@Test
	public void registrationIdReachesBackEnd() {
		gcm(REGISTRATION, "registration_id", "dev-1");
		assertEquals("dev-1", GCMRegistrar.getRegistrationId(app));
		// The back end returns true only for an id it saved, so this proves that onRegistered sent
		// dev-1 to gcm_save_device.php.
		assertTrue(plugin.deleteRegistrationId(app, "dev-1"));
		// Any path under missing/ gets a 404 from the back end, so a save fails and the stored id
		// is expected to be cleared back to "".
		plugin.init(app, backend.url() + "missing/");
		gcm(REGISTRATION, "registration_id", "dev-2");
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void saveIsTrueOnlyForDeviceIdFromServer() {
		assertTrue(plugin.saveRegistrationId(app, "dev-2"));
		assertFalse(plugin.saveRegistrationId(app, ""));
		plugin.init(app, backend.url() + "missing/");
		assertFalse(plugin.saveRegistrationId(app, "dev-2"));
	}

	@Test
	public void unregistrationClearsIdEverywhereAndRegistersAgain() {
		gcm(REGISTRATION, "registration_id", "dev-1");
		// Only the presence of the unregistered extra counts, not its value; the stub hands the
		// stored dev-1 to onUnregistered.
		gcm(REGISTRATION, "unregistered", AndroidGCMPlugin.GSF_PACKAGE);
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		// False because the back end no longer knows dev-1.
		assertFalse(plugin.deleteRegistrationId(app, "dev-1"));
		plugin.registerGCM();
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	/** Hands the service a push message, the last play daysAgo days ago, and gives the notification shown. */
	private Notification push(long daysAgo, String message) {
		// 86400000 ms is one day, so a daysAgo of 20 stores a last play 20 days back.
		Date lastPlay = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
		prefs.edit().putString(AndroidGCMPlugin.PrefLastPlay, new SimpleDateFormat(AndroidGCMPlugin.DateTimeFormat).format(lastPlay)).commit();
		gcm("com.google.android.c2dm.intent.RECEIVE", "message", message);
		return notification();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void messageWithinPlayDaysShowsNotification() {
		// Fields follow the text and are split at "##". With a first bound of 0, the test expects
		// a notification even at 100 days, beyond the second bound of 5.
		assertNotNull(push(100, "Any time##0##5"));
		// At 20 days the bounds 20 and 20 still show, so both ends count as inside. This
		// notification replaces the one above under id 0.
		Notification n = push(20, "Come back!##20##20");
		assertEquals("Push Plugin", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void noNotificationOutsidePlayDaysWithoutLastPlayOrFields() {
		// At 20 days, 21..30 is too soon and 10..19 too late; a missing second bound or a
		// non-number bound also shows nothing.
		assertNull(push(20, "Too soon##21##30"));
		assertNull(push(20, "Too late##10##19"));
		assertNull(push(20, "No bounds##0"));
		assertNull(push(20, "Bad##one##30"));
		// Clearing the prefs removes the last play, so even bounds of 0 and 30 must give no
		// notification.
		prefs.edit().clear().commit();
		gcm("com.google.android.c2dm.intent.RECEIVE", "message", "Never played##0##30");
		assertNull(notification());
	}

	@Test
	public void errorSendsMinusOneToSettingsHandler() {
		// An array so the lambda can write the message's what.
		int[] what = {0};
		plugin.settingsActivityHandler = new Handler(Looper.getMainLooper(), message -> {
			what[0] = message.what;
			return true;
		});
		gcm(REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
		assertEquals(-1, what[0]);
		// The plug-in is a singleton, so the handler is removed to keep it from reaching later
		// tests.
		plugin.settingsActivityHandler = null;
	}
}
