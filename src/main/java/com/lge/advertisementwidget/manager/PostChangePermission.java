/*
 * Posts the device's current setting for one permission, push notifications or banners, to the
 * server's change_push_permission endpoint. createAsyncPost records which key to report and starts
 * the post; buildPostData reads the matching preference and sends it under that key along with the
 * Android ID.
 */
package com.lge.advertisementwidget.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.util.UserInformation;

import org.json.JSONException;
import org.json.JSONObject;

public class PostChangePermission extends WidgetGenericPost {

	private String mKey;
	
	public static String RECEIVE_PUSH_NOTIFICATION = "RECEIVE_PUSH_NOTIFICATION";
	public static String RECEIVE_BANNER = "RECEIVE_BANNER";
	
	/**
	 * Asynchronously executes the post for the banner permission.
	 */
	public void createAsyncPost() {
		createAsyncPost(RECEIVE_BANNER);
	}
	
	public void createAsyncPost(String key) {
		// Must be set before the post starts, because buildPostData reads it to pick both the
		// preference and the JSON key.
		this.mKey = key;
		super.createAsyncPost(null);
	}
	
	@Override
	public String getPostUrl() {
		return WidgetApplication.BASE_URL + "/device/change_push_permission";
	}
	
	@Override
	public JSONObject buildPostData() throws JSONException {
		SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		
		// Both preferences default to true, and any key other than RECEIVE_PUSH_NOTIFICATION reads
		// BANNER_ENABLED. The value is sent as the string "true" or "false".
		Boolean permission;
		if(mKey.equals(RECEIVE_PUSH_NOTIFICATION))
			permission = mSharedPreferences.getBoolean("enable_notifications_prefs_key", true);
		else
			permission = mSharedPreferences.getBoolean("BANNER_ENABLED", true);
		   
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ANDROID_ID", UserInformation.getAndroidId());
		jsonObject.put(mKey, permission.toString());
		return jsonObject;
	}
}
