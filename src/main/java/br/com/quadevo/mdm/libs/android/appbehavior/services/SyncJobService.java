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
        // Returning true tells the scheduler work is still pending, yet jobFinished is never
        // called here, so the job stays open until the system stops it.
        return true;
    }

    /**
     * Returning true asks the scheduler to reschedule the job if it is stopped before finishing.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
