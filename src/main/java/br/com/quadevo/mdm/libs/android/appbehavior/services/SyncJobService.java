package br.com.quadevo.mdm.libs.android.appbehavior.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import br.com.quadevo.mdm.libs.android.appbehavior.receivers.MDMAppBehaviorReceiver;

public class SyncJobService extends JobService {

    /**
     * Sends an explicit broadcast to MDMAppBehaviorReceiver so the work runs through the same path
     * as any other trigger.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(getApplicationContext(), MDMAppBehaviorReceiver.class);
        getApplicationContext().sendBroadcast(intent);
        // The work goes on in the receiver, so the job itself is done.
        return false;
    }

    /**
     * Returning true asks the scheduler to reschedule the job if it is stopped before finishing.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
