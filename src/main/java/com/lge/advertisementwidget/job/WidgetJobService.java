/*
 * Runs a scheduled widget update: it reads the ALLOW_UPDATE_KEY flag from the job extras, hands it
 * to WidgetUpdateTask, then updates the widgets and refreshes them, all on the calling thread.
 */
package com.lge.advertisementwidget.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import timber.log.Timber;

public class WidgetJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Timber.d("onStartJob");

        PersistableBundle extras = params.getExtras();
        boolean allowUpdate = extras.getBoolean("ALLOW_UPDATE_KEY");

        WidgetUpdateTask.setAllowUpdate(allowUpdate);
        WidgetUpdateTask.updateWidgets(this);
        WidgetUpdateTask.refresh();

        // False tells the scheduler that no work is still pending, so the job ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Timber.d("WidgetJobService - onStopJob");
        return false;
    }
}
