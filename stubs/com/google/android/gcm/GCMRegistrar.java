/*
 * Stand-in for GCMRegistrar of Google's GCM client library, which no registry serves: only the
 * members the plug-in calls. The registration id is kept in the prefs file the plug-in shares.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PREFS = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {}

	/**
	 * Throws UnsupportedOperationException when the device lacks Google services.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException when the manifest declares no service <package>.GCMIntentService.
	 */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(new ComponentName(context, context.getPackageName() + ".GCMIntentService"), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * The real method returns "" once the app version has changed since registration; this stub
	 * returns the stored id as it is.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * The real method returns the id it cleared; this one returns nothing.
	 */
	public static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	/**
	 * Asks Google services to register this app for the senders; the answer comes to
	 * GCMBaseIntentService as a REGISTRATION intent.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}
}
