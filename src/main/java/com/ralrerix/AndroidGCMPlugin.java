/*
 * Registers the device with GCM and reports its registration id to a web server through one shared
 * instance that holds a server base path and a Context. registerGCM first stores the current time
 * as the last play time, then asks GCMRegistrar to register only if no id is stored yet. The
 * result arrives later in GCMIntentService, which calls saveRegistrationId or
 * deleteRegistrationId. Both send the id as a query parameter in an HTTP GET and read a JSON
 * reply. init must run before registerGCM, which needs the stored context.
 */
package com.ralrerix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AndroidGCMPlugin {
	/**
	 * GCMIntentService reads this key, and the prefs file named in registerGCM by its literal
	 * value, so renaming the file disables its play-day filter.
	 */
	public static final String PrefLastPlay = "last_play";
	/**
	* Sender id used to register with GCM.
	*/
	public static final String Sender_ID = "YOUR_GCM_SENDER_ID";
	/**
	* Intent action used to register with GCM.
	*/
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	/**
	 * Second-resolution, zero-padded pattern shared with GCMIntentService, so the string
	 * registerGCM writes parses back there unchanged.
	 */
	public static final String DateTimeFormat = "yyyy_MM_dd_HH_mm_ss";
	
	/**
	 * Created on the first getInstance call and reused by every caller, GCMIntentService included.
	 */
	private static AndroidGCMPlugin instance = null;
	/**
	 * Endpoint file names are appended directly, so this base must end with its own path
	 * separator.
	 */
	private String serverPath;
	/**
	 * Set by init and replaced by every save or delete call.
	 */
	private Context context;
	/**
	 * GCMIntentService.onError sends message -1 here when it is set.
	 */
	public Handler settingsActivityHandler;
	
	private AndroidGCMPlugin(){}
	
	public static AndroidGCMPlugin getInstance(){
		if(instance==null)
			instance = new AndroidGCMPlugin();
		return instance;
	}
	
	public void init(Context context, String serverPath){
		this.context = context;
		this.serverPath = serverPath;
	}
	
	/**
	 * Returns true only for a 200 reply whose JSON has device_id of 0 or more; {"device_id":-1}, a
	 * missing key, bad JSON or any exception give false.
	 */
	public boolean saveRegistrationId(Context _context, String regId){
		context = _context;
		if(regId==null || regId.equals(""))
			return false;
		try{
			String url = this.serverPath+"gcm_save_device.php?reg_id=";
			url += regId;
			
			HttpGet httpGet = new HttpGet(url);    		 		    		    		
			DefaultHttpClient httpClient = new DefaultHttpClient();    		
			HttpResponse hr = httpClient.execute(httpGet);
			
			if(hr.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				String respStr = EntityUtils.toString(hr.getEntity());				
				if(respStr!=null && !respStr.equals("")){ 
					JSONObject json = new JSONObject(respStr);
					int deviceId = json.getInt("device_id");
					if(deviceId>-1)
						return true;
				}					
			}    		
		}
		catch(Exception ex){
			
		}
		return false;
	}
	
	/**
	 * Returns the reply's "success" value; an empty id, a non-200 status, an empty body or any
	 * exception gives false.
	 */
	public boolean deleteRegistrationId(Context _context, String regId){
		context = _context;
		if(regId.equals(""))
			return false;
		try{
			String url = this.serverPath+"gcm_delete_device.php?reg_id=";
			url += regId;
			
			HttpGet httpGet = new HttpGet(url);    		 		    		    		
			DefaultHttpClient httpClient = new DefaultHttpClient();    		
			HttpResponse hr = httpClient.execute(httpGet);
			
			if(hr.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				String respStr = EntityUtils.toString(hr.getEntity());				
				if(respStr!=null && !respStr.equals("")){ 
					JSONObject json = new JSONObject(respStr);
					return json.getBoolean("success");
				}					
			}    		
		}
		catch(Exception ex){
			
		}
		return false;
	}
	
	/**
	 * Each call refreshes the stored last play time before registering.
	 */
	public void registerGCM() {    	   
		// save last play time to Shared Preferences
		SimpleDateFormat sdf = new SimpleDateFormat(DateTimeFormat);
		Date dateNow = new Date ();	
		SharedPreferences settings = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);    		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PrefLastPlay, sdf.format(dateNow));
		editor.commit();    		    		
	   	
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		// An empty id means no registration is stored, so registration is requested.
		if (regId.equals(""))
			GCMRegistrar.register(context, Sender_ID);
		else
			System.out.println("already registered gcm");
	}     
}
