/*
 * On each broadcast, runs the widget provider's transition-controller check, then compares the
 * current carrier names with the string stored under "CARRIERS" and, only if they differ,
 * schedules GcmUtils.updateSimCardInformation to run ten seconds later.
 */
package com.lge.advertisementwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.core.gcm.GcmUtils;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.advertisementwidget.util.Utils;

public class BootCompleteReceiver extends BroadcastReceiver {

	/**
	 * Milliseconds passed to postDelayed: 10000 ms is the ten-second delay.
	 */
	private static final int INTERVAL_AFTER_BOOT = 10000;
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	AbstractWidgetLGProvider.checkTransitionControllers();
		//Update SIM card info from new (or old) SIM cards inserted
		final SharedPreferences mPreferences = Utils.getPreferences();
        final String actualSimCardInformation = UserInformation.getCarrierNames().toString();
        // With nothing stored yet the default is used, so the first boot normally counts as a SIM
        // change.
        final String storedSimCardInformation = mPreferences.getString("CARRIERS", "");
        
        if(!storedSimCardInformation.equals(actualSimCardInformation)){
        	// The upload is deferred 10 seconds on the main thread's Handler.
        	new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					GcmUtils.updateSimCardInformation();
				}
			}, INTERVAL_AFTER_BOOT);
        }
	}
}
