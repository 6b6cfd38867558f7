package com.lge.gcm.client.network;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.lge.gcm.client.core.GCMRegister;

/**
 * The network-change half of the GCM client: registrations still pending are retried once a
 * network is up, through NetworkChangeTaskService.
 */
public class NetworkHelper {

    /**
     * PackageMessageReceiver also puts this tag under TAG_EXTRA, which makes its jobs findable by
     * isJobScheduled.
     */
    public static final String JOB_TAG = "PackFcmFireJobService";
    public static final String TAG_EXTRA = "gcm_task_tag";

    /**
     * Retries registration only when a connected network is active. A disconnect does nothing.
     */
    public static void onNetworkStateChanged(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            GCMRegister.createRegisterTask(context);
        }
    }

    /**
     * Whether a task with this tag is waiting to run.
     */
    public static boolean isJobScheduled(Context context, String tag) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Sees only JobScheduler jobs whose extras carry TAG_EXTRA, like those
        // PackageMessageReceiver schedules.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (tag.equals(job.getExtras().getString(TAG_EXTRA))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schedules the network task under JOB_TAG: it runs once a network is connected.
     */
    public static void scheduleJob(Context context) {
        // Goes through GcmNetworkManager. The window runs from 0 to 30 seconds once connected, and
        // setUpdateCurrent replaces a pending task with the same tag instead of adding a second.
        GcmNetworkManager.getInstance(context).schedule(new OneoffTask.Builder()
                .setService(NetworkChangeTaskService.class)
                .setTag(JOB_TAG)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setExecutionWindow(0L, 30L)
                .setUpdateCurrent(true)
                .build());
    }
}
