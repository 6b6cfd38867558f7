/*
 * When the internet is reachable, all permissions are granted, and both the terms-accepted and
 * push-enable preferences are true, this receiver registers the GCM client with the controller's
 * configuration. It then clears the enable flag so later broadcasts don't register again.
 */
package com.lge.push.manager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.lge.gcm.client.core.GCMConfig;
import com.lge.gcm.client.core.GCMRegister;
import com.lge.push.core.PushController;
import com.lge.push.util.NetworkUtils;
import com.lge.push.util.PermissionsUtils;

public class PushRegisterReceiver extends BroadcastReceiver {
	
	public static final String PUSH_ENABLE_REGISTER	= "PUSH_ENABLE_REGISTER";
	public static final String PUSH_FORCE_REGISTER	= "PUSH_FORCE_REGISTER";

	@SuppressLint("CommitPrefEdits")
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("APP_TAG", "<> PushRegisterReceiver");
		
		// This call blocks the receiver while the reachability probe runs, for up to 60 seconds,
		// and returns false on a timeout or failure.
		boolean isConnected = NetworkUtils.hasNetworkConnection(context);
		
		if(isConnected) {
			
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			
			if(PermissionsUtils.allPermissionsIsAccept(context)) {
				
				boolean isEnabled = prefs.getBoolean(PUSH_ENABLE_REGISTER, false);
				boolean isTermsAccepted = prefs.getBoolean("TERMS_ACCEPTED", false);
				
				if (isTermsAccepted && isEnabled) {
					
					// The force flag is passed on as it is and is never cleared here.
					boolean isForceRegister = prefs.getBoolean(PUSH_FORCE_REGISTER, false);				
					GCMRegister register = new GCMRegister(context);
					GCMConfig config = PushController.getInstance().getConfig();
					if (config != null) {
						register.registerClient(config, isForceRegister);
						// The enable flag is cleared only after a registration attempt with a
						// non-null configuration. If the configuration is null, the flag stays
						// true and the next broadcast tries again.
						editor.putBoolean(PUSH_ENABLE_REGISTER, false);
					} else {
						
						Log.e("<PushRegisterReceiver>", "onReceive - GCMConfig is NULL");
						
					}
				}
			}
			
			// Commit runs whenever the device is connected, even when no value was changed.
			editor.commit();
		}
		
		
		
	}

}
