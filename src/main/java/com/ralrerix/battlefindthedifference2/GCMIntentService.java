/*
 * Handles GCM callbacks for the app through the shared AndroidGCMPlugin. A new registration id is
 * saved to the server; if that fails, the local id is cleared. On unregistration the id is deleted
 * from the server and cleared locally. Each incoming message carries text plus a minimum and
 * maximum day count. A notification that opens UnityPlayerActivity is posted only if the days
 * since the last play time, written by registerGCM, fall in that range. Errors are forwarded to
 * the plugin's settings handler when one is set.
 */
package com.ralrerix.battlefindthedifference2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ralrerix.AndroidGCMPlugin;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String Package_Name = "com.ralrerix.battlefindthedifference2";
	/**
	 * The same singleton the app configures, so its serverPath and settingsActivityHandler are the
	 * ones read here.
	 */
	private AndroidGCMPlugin gcmPlugin = AndroidGCMPlugin.getInstance();
	 
	
	/**
	 * This sender id must match the one registerGCM registers with.
	 */
	public GCMIntentService() {
		// Call extended class Constructor GCMBaseIntentService
		super(AndroidGCMPlugin.Sender_ID);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.w("GCMIntentService-onError", errorId);
		// The -1 what-code tells the handler that registration failed.
		if(gcmPlugin.settingsActivityHandler!=null){
			gcmPlugin.settingsActivityHandler.sendEmptyMessage(-1);
		}			
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.w("GCMIntentService", "onMessage");
		Bundle extras = intent.getExtras();	    			
	    if (extras != null) {
	    	String msg = intent.getStringExtra("message");
	    	if(msg!=null && !msg.equals("")){
	    		// format of msg:  'msg'##[min_play_days]##[max_play_days]
	    		// ex. 'You'll get invited if your opponent knows you!'##15##30		            		
	    		String[] tokens = msg.split("##");
		            	
	    		// Fewer than three tokens drops the message, and extra tokens are ignored;
	    		// "Hi##15##30" gives text "Hi", min 15 and max 30.
	    		if(tokens!=null && tokens.length>2){
	    			msg = tokens[0];
		            	
	    			// Both counts must be integers, else the message is dropped.
	    			try {
	    			int minDays = Integer.parseInt(tokens[1]);
	    			int maxDays = Integer.parseInt(tokens[2]);
		            	
	    			SharedPreferences settings = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	    			// This prefs file must match the one registerGCM writes.
	    			String lastPlay = settings.getString(AndroidGCMPlugin.PrefLastPlay, "");
	    			boolean noPrefLastPlay = lastPlay.equals("");
	    	        	if(!noPrefLastPlay){
	    	        		SimpleDateFormat sdf = new SimpleDateFormat(AndroidGCMPlugin.DateTimeFormat);
	    	        		Date dateNow = new Date ();
	    	        		Date dateLastPlay = sdf.parse(lastPlay);
	    	        			
	    	        		long difTime = dateNow.getTime() - dateLastPlay.getTime();
	    	        		// Integer division truncates, so 47 hours since the last play counts
	    	        		// as 1 day.
	    	        		long diffDays = difTime / (1000 * 60 * 60 * 24);
	    	        			
	    	        		if(minDays>0){ // with minDays <= 0 the notification is always shown
	    	        			// Both bounds are inclusive: with 15 and 30, the notification
	    	        			// shows for 15 through 30 days.
	    	        			if(diffDays<minDays || diffDays>maxDays)
	    	        				return;
	    	        		}	    	        			
	    	        	}
	    	        	else
	    	        		return; // no notification without a recorded last play time
	    	        				    				    			        		        
	    	        	NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    		        // The notification uses the icon and message text and is stamped with the
	    		        // current time.
	    		        Notification notification = new Notification(com.ralrerix.R.drawable.app_icon, msg, System.currentTimeMillis());
	    		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    		        Intent notificationIntent = new Intent(this, UnityPlayerActivity.class);   		                           		       
	    		        // Tapping the notification launches the Unity activity; request code 0 and
	    		        // flags 0 are used.
	    		        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	
	    		        PackageManager pacManager = context.getPackageManager();
	    		        ApplicationInfo ai;
	    		        try {
	    		            ai = pacManager.getApplicationInfo(Package_Name, 0);
	    		        } catch (final PackageManager.NameNotFoundException e) {
	    		            ai = null;
	    		        }

	    		        // If the package lookup fails, the fixed label "ralrerix" is used.
	    		        final String applicationName = (String) (ai != null ? pacManager.getApplicationLabel(ai) : "ralrerix");
	    		        notification.setLatestEventInfo(this, applicationName, msg, contentIntent);
	    		        // The fixed id 0 makes each new notification replace the previous one.
	    		        nm.notify(0, notification);	    		        
	    	        	}
	    	        	catch(Exception ex){
	    	        			
	    	        	}    				    		
	    			}
	    		}
		     }	      		         		               
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.w("GCMIntentService-onRegistered", regId);
		// A failed save clears the local id, so the next registerGCM registers and saves again.
		if(!gcmPlugin.saveRegistrationId(context, regId))
			GCMRegistrar.clearRegistrationId(context);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.w("GCMIntentService-onUnregistered", "got here!");	
		// The server result is ignored, and the local id is cleared either way.
		gcmPlugin.deleteRegistrationId(context, regId);
		GCMRegistrar.clearRegistrationId(context);
	}	
}
