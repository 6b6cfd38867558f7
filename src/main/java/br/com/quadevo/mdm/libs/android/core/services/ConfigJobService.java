package br.com.quadevo.mdm.libs.android.core.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import br.com.quadevo.mdm.libs.android.core.receivers.ConfigUpdateReceiver;

public class ConfigJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Intent deliverBroadcast = new Intent(getApplicationContext(), ConfigUpdateReceiver.class);
        getApplicationContext().sendBroadcast(deliverBroadcast);

        // The work goes on in the receiver, so the job itself is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks the system to reschedule the job if it is stopped.
        return true;
    }
}
