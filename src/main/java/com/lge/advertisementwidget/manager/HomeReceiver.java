/*
 * Asks AbstractWidgetLGProvider to refresh the widgets whenever a broadcast arrives. The intent's
 * contents are not read, so every delivered broadcast triggers an update.
 */
package com.lge.advertisementwidget.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;

/**
 *
 * Receive events from HOME.
 *
 */
public class HomeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(getClass().getSimpleName(), "home screen is shown");
		AbstractWidgetLGProvider.notifyUpdates();
	}

}
