/*
 * Runs as a GCM Network Manager task that makes sure this client is registered for every stored
 * GCM config. It reports success only when the stored configs already count as registered;
 * otherwise it starts registration for each config and asks to be rescheduled, so a later run
 * checks the outcome.
 */
package com.lge.gcm.client.network;

import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.lge.gcm.client.core.GCMConfig;
import com.lge.gcm.client.core.GCMRegister;

import java.util.List;

public class NetworkChangeTaskService extends GcmTaskService {

    private static final String LOG_TAG = "NETWORK_CHANGE_TASK";

    @Override
    public int onRunTask(TaskParams taskParams) {
        Log.i(LOG_TAG, "< NetworkService - onRunTask >");

        GCMRegister gcmRegister = new GCMRegister(getApplicationContext());

        List<GCMConfig> configList = gcmRegister.getGCMConfig();
        if(configList != null) {
            if(gcmRegister.isRegistered(configList)) {
                Log.i(LOG_TAG, "Client already registered.");
                return GcmNetworkManager.RESULT_SUCCESS;
            } else {
                for (GCMConfig mConfig : configList) {
                    gcmRegister.registerClient(mConfig);
                }
            }
        }
        // Reached after starting registrations and also when no config list exists, so the task
        // keeps getting retried.
        return GcmNetworkManager.RESULT_RESCHEDULE;
    }
}
