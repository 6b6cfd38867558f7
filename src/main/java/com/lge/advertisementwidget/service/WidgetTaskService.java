package com.lge.advertisementwidget.service;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.lge.advertisementwidget.util.Utils;

/**
 * This task checks the connectivity and, when the device is on a mobile network,
 * starts the WidgetService.
 * 
 */
public class WidgetTaskService extends GcmTaskService {

    public WidgetTaskService() {
    }

    @Override
    public int onRunTask(final TaskParams taskParams) {
    	final boolean mobileNetwork = Utils.isMobileConnected();
    	Log.i("WidgetTaskService","onRunTask" + " -> mobileNetwork:" + mobileNetwork);
    	// Starts the service only on a mobile network and when it is not already running.
    	if(mobileNetwork && !Utils.isServiceRunning(WidgetService.class)){
    		final Intent intent = new Intent(this, WidgetService.class);
	        this.startService(intent);
		}

        // The task is rescheduled after every run.
        return GcmNetworkManager.RESULT_RESCHEDULE;
    }

}
