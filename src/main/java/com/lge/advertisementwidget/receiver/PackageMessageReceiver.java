/*
 * Filters broadcasts by their type extra, accepting four PackageFcmJobService message types and
 * ignoring every other. Each accepted message is checked against its fcm_broadcast_hash, and its
 * extras are copied into a PersistableBundle as strings. A one-time job then hands those extras to
 * PackageFcmJobService to run at once.
 */
package com.lge.advertisementwidget.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.lge.advertisementwidget.core.fcm.FcmBroadcastHashes;
import com.lge.advertisementwidget.core.fcm.PackageFcmJobService;
import com.lge.gcm.client.network.NetworkHelper;

/**
 * Hands the package messages among the relayed GCM messages (<package>.GCM_MESSAGE) to
 * PackageFcmJobService, scheduled with the message as its extras, under the PackFcmFireJobService
 * tag. A message whose fcm_broadcast_hash is already being handled is dropped.
 */
public class PackageMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "PackageMessageReceiver";
    private static final int JOB_ID_BASE = 4100;
    /**
     * Static counter, so job ids run 4100, 4101 and on within one process and count up from zero
     * again when the process restarts.
     */
    private static int sNextJobId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String type = extras != null ? extras.getString(PackageFcmJobService.typeKey) : null;
        // equalsIgnoreCase(null) is false, so missing extras or a missing type return here; past
        // this check extras is non-null.
        if (!PackageFcmJobService.packageType.equalsIgnoreCase(type)
                && !PackageFcmJobService.deleteType.equalsIgnoreCase(type)
                && !PackageFcmJobService.packageAckType.equalsIgnoreCase(type)
                && !PackageFcmJobService.updateRemoteConfigType.equalsIgnoreCase(type)) {
            return;
        }
        String hash = extras.getString("fcm_broadcast_hash");
        // A message without a hash is never deduplicated; one whose hash add reports as already
        // present is dropped.
        if (hash != null && !FcmBroadcastHashes.hashes.add(hash)) {
            Log.d(TAG, "message already handled: " + hash);
            return;
        }

        PersistableBundle message = new PersistableBundle();
        for (String key : extras.keySet()) {
            // PersistableBundle takes only a few value types, so every non-null value is stored as
            // its toString text and the job service reads them all as strings; null values are
            // left out.
            Object value = extras.get(key);
            if (value != null) {
                message.putString(key, value.toString());
            }
        }
        // The job that fires PackageFcmJobService: its download starts while this job is pending.
        message.putString(NetworkHelper.TAG_EXTRA, NetworkHelper.JOB_TAG);
        // setOverrideDeadline(0) makes the job due immediately, with no network or idle
        // constraint.
        JobInfo job = new JobInfo.Builder(JOB_ID_BASE + sNextJobId++,
                new ComponentName(context, PackageFcmJobService.class))
                .setExtras(message)
                .setOverrideDeadline(0)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }
}
