/*
 * Registers this app's client with GCM for each stored configuration that is not yet registered.
 * The work runs on the IntentService worker thread, one intent at a time.
 */
package com.lge.gcm.client.network;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lge.gcm.client.core.GCMConfig;
import com.lge.gcm.client.core.GCMRegister;

import java.util.List;

public class NetworkChangeService extends IntentService {
	
	private final static String LOG_TAG 		= "NETWORK_CHANGE_SERVICE";
		
	public NetworkChangeService() {
		// The string passed to the superclass only names the worker thread.
		super("GcmMessageHandler");
		
	}
	@Override
	public void onCreate() {

		Log.i(LOG_TAG, "<<< NetworkService - onCreate >>>");
		super.onCreate();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(LOG_TAG, "<<< NetworkService - onHandleIntent >>>");
		GCMRegister register = new GCMRegister(this.getApplicationContext());
		List<GCMConfig> mListGCMConfig= register.getGCMConfig();
		// A null list means there are no configurations, so nothing is registered. Each
		// configuration is checked by its project number, so configurations already registered are
		// skipped.
		if(mListGCMConfig != null){
			for(GCMConfig mConfig:mListGCMConfig){
				if(!register.isRegistered(mConfig.getProjectNumber())){
					register.registerClient(mConfig);
				} else {
					Log.i(LOG_TAG, "REGISTERED CLIENT");
				}
		    }
		}

	}

}
