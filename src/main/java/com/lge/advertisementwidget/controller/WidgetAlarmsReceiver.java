/*
 * Handles two alarm broadcasts that are told apart by the end of their action string. A click
 * alarm hands off to ClickSenderController to send stored clicks to the server. A user-info alarm
 * compares the current app version code and SDK version with those saved in the package-named
 * shared preferences. If either one has grown, it saves the new pair and then calls
 * GcmUtils.registerToGCM(true).
 */
package com.lge.advertisementwidget.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lge.advertisementwidget.core.gcm.GcmUtils;
import com.lge.advertisementwidget.util.UserInformation;

public class WidgetAlarmsReceiver extends BroadcastReceiver {

	public static final String CLICK_SENDER_ACTION = "CLICK_SENDER_ACTION";
	public static final String CHECK_USER_INFO_ACTION = "CHECK_USER_INFO_ACTION";
	private static final String TAG = "WidgetAlarmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(TAG, "<> onReceive - ACTION: "+intent.getAction());

        // The match uses endsWith, so an action that carries a prefix before the constant still
        // matches.
        if (intent.getAction().endsWith(CLICK_SENDER_ACTION)) {
            ClickSenderController clickSender = new ClickSenderController(context);
            clickSender.sendClickToServer();
        }  else if (intent.getAction().endsWith(CHECK_USER_INFO_ACTION)) {
        	
        	SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
    		// Both saved values default to -1 when nothing has been stored yet, so on a first run
    		// any version of zero or more counts as newer and registration runs.
    		int lastVersionCode = sharedPreferences.getInt("version_code_key", -1);
    		int lastSdkVersion = sharedPreferences.getInt("sdk_version_key", -1);

    		int versionCode = UserInformation.getVersionCode();
    		int sdkVersion = UserInformation.getSdkVersion();

    		// Registration runs if either value went up. Equal values or a downgrade skip it, for
    		// example version 12 against a saved 12 with the same SDK.
    		if ((versionCode > lastVersionCode) || (sdkVersion > lastSdkVersion)) {
    			
    			Log.d(TAG, ">> Register on server BY: " + TAG);
    			Log.d(TAG, "\t>> VersionCode: " + versionCode + " | LastVersionCode: " + lastVersionCode);
    			Log.d(TAG, "\t>> SdkVersion: " + sdkVersion + "   | LastSdkVersion: " + lastSdkVersion);

    			// The new pair is saved before the registration call, so a later alarm with
    			// unchanged values skips registration whatever the call does.
    			SharedPreferences.Editor editor = sharedPreferences.edit();
    			editor.putInt("version_code_key", versionCode);
    			editor.putInt("sdk_version_key", sdkVersion);
    			editor.apply();
    			
    			GcmUtils.registerToGCM(true);
    		}

        }
    }
}
