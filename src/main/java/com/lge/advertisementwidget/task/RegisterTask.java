/*
 * Runs in the background and, once the terms are accepted, checks for updates when GcmUtils
 * reports the device as registered, or else registers it with GCM.
 */
package com.lge.advertisementwidget.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lge.advertisementwidget.core.gcm.GcmUtils;
import com.lge.advertisementwidget.util.Utils;

public class RegisterTask extends AsyncTask {

    private static final String TAG = "RegisterTask";

    @Override
    protected Object doInBackground(Object[] params) {
        Log.d(TAG, "<> onRunTask");
        SharedPreferences prefs = Utils.getPreferences();
        boolean termsAccepted = prefs.getBoolean("TERMS_ACCEPTED", false);
        // Until TERMS_ACCEPTED is stored as true, the task does nothing and returns null.
        if(termsAccepted) {
            if(GcmUtils.isRegistered()) {
                Log.d(TAG, "\t> checkUpdate");
                GcmUtils.checkUpdate();
            } else {
                Log.d(TAG, "\t> registerToGCM");
                // Only reached when isRegistered is false, so an existing registration is never
                // requested again by this task.
                GcmUtils.registerToGCM(true);
            }
        }
        return null;
    }
}
