/*
 * On each broadcast, seeds the widget's new-notification count with 0 when no
 * "new_notification_key" preference exists yet, then runs the provider's transition-controller
 * check.
 */
package com.lge.advertisementwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.util.Utils;

public class HomeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(getClass().getSimpleName(), "home screen is shown");
    	
    	final SharedPreferences preferences = Utils.getPreferences();
    	
    	// Only whether the key exists matters: once any count is stored, even 0, this branch is
    	// skipped.
    	if(!preferences.contains("new_notification_key"))
    	{
    		Log.d(getClass().getSimpleName(), "=> onCreate - updateNewNotificationNumber - Count: " + 0);
    		AbstractWidgetLGProvider.updateNewNotificationNumber(context, 0);
    	}
    	
    	AbstractWidgetLGProvider.checkTransitionControllers();
    }

}
