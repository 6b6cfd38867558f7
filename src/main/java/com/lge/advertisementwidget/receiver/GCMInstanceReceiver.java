/*
 * Calls GcmUtils.registerToGCM with true on every broadcast it receives; the intent's action and
 * extras are never examined.
 */
package com.lge.advertisementwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lge.advertisementwidget.core.gcm.GcmUtils;

public class GCMInstanceReceiver extends BroadcastReceiver{

	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("GCMInstanceReceiver", "onReceive");
        GcmUtils.registerToGCM(true);
	}

}
