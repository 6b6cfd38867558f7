/*
 * Turns each GCM task into a platform JobScheduler job for the task's service, with the job id
 * derived from the task's tag.
 */
package com.google.android.gms.gcm;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Stand-in for play-services-gcm's GcmNetworkManager (not served by Maven Central): schedules
 * each task as a platform JobScheduler job on its GcmTaskService, one job per tag.
 */
public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    static final String EXTRA_TAG = "gcm_task_tag";

    private final Context mContext;

    private GcmNetworkManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(Task task) {
        JobScheduler scheduler = scheduler();
        int jobId = jobId(task.getTag());
        if (!task.mUpdateCurrent && scheduler.getPendingJob(jobId) != null) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, task.getTag());
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(mContext, task.getServiceName()))
                .setExtras(extras)
                .setPersisted(task.mPersisted)
                .setRequiredNetworkType(networkType(task.mRequiredNetwork));
        // Only one-off tasks get a time window here; any other task is scheduled with none and
        // runs once, whereas the library repeats a PeriodicTask.
        if (task instanceof OneoffTask) {
            OneoffTask oneoff = (OneoffTask) task;
            builder.setMinimumLatency(oneoff.mWindowStart * 1000L)
                    .setOverrideDeadline(oneoff.mWindowEnd * 1000L);
        }
        scheduler.schedule(builder.build());
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        JobInfo pending = scheduler().getPendingJob(jobId(tag));
        if (pending != null && pending.getService().getClassName().equals(service.getName())) {
            scheduler().cancel(pending.getId());
        }
    }

    static int jobId(String tag) {
        return ("gcm:" + tag).hashCode();
    }

    private static int networkType(int requiredNetwork) {
        switch (requiredNetwork) {
            case Task.NETWORK_STATE_UNMETERED:
                return JobInfo.NETWORK_TYPE_UNMETERED;
            case Task.NETWORK_STATE_ANY:
                return JobInfo.NETWORK_TYPE_NONE;
            default:
                return JobInfo.NETWORK_TYPE_ANY;
        }
    }

    private JobScheduler scheduler() {
        return (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
