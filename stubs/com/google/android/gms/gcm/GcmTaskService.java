package com.google.android.gms.gcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Stand-in for play-services-gcm's GcmTaskService (not served by Maven Central): a JobService
 * that runs onRunTask off the main thread for the jobs GcmNetworkManager schedules, and asks for
 * a retry when it answers RESULT_RESCHEDULE. Declare subclasses with BIND_JOB_SERVICE.
 */
public abstract class GcmTaskService extends JobService {

    public abstract int onRunTask(TaskParams params);

    @Override
    public boolean onStartJob(final JobParameters params) {
        PersistableBundle extras = params.getExtras();
        final TaskParams taskParams = new TaskParams(extras.getString(GcmNetworkManager.EXTRA_TAG),
                new Bundle(extras));
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = onRunTask(taskParams);
                jobFinished(params, result == GcmNetworkManager.RESULT_RESCHEDULE);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
