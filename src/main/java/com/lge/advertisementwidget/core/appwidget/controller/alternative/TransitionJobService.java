/*
 * Runs widget slide-transition work as a job. An ADD_CONTROLLER job replaces the
 * TransitionController for one widget with a new one over the given slide ids, and any other job
 * asks AbstractWidgetLGProvider to check its controllers. Controllers live in a static map keyed
 * by widget id, which updateController shares and other classes reach through getControllers. The
 * work runs synchronously in onStartJob, which returns false.
 */
package com.lge.advertisementwidget.core.appwidget.controller.alternative;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.core.appwidget.controller.TransitionController;

import java.util.Arrays;
import java.util.HashMap;

import timber.log.Timber;

public class TransitionJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        handleJob(params.getExtras());
        // The work is done here, so the job is finished.
        return false;
    }

    protected void handleJob(PersistableBundle extras) {
        // A bundle without ACTION, or with any other action, takes the check branch.
        boolean isAddController = "ADD_CONTROLLER".equals(extras.getString("ACTION"));
        if (isAddController) {
            Timber.d("onHandleIntent > createTransitionController");

            // A missing widget id becomes 0, and a missing SLIDE_LIST makes the job do nothing.
            int appWidgetId = extras.getInt("appWidgetId", 0);

            long[] slideIds = extras.getLongArray("SLIDE_LIST");
            if (slideIds != null) {
                // The primitive array is boxed because Arrays.asList on a long[] would give a
                // one-element List<long[]> instead of a list of ids.
                Long[] slideWrapperIds = new Long[slideIds.length];
                for (int i = 0; i < slideIds.length; i++) {
                    slideWrapperIds[i] = slideIds[i];
                }
                addTransitionController(appWidgetId, slideWrapperIds);
            }
        } else {
            Timber.d("onHandleIntent > checkTransitionControllers");
            AbstractWidgetLGProvider.checkTransitionControllers();
        }
    }

    private void addTransitionController(int appWidgetId, Long[] slideIds) {
        // Any existing controller is cancelled and its play state kept. If it was playing, the new
        // one plays at once; if it was paused or absent, the provider is asked to start the
        // transition instead.
        TransitionController controller = getControllers().get(appWidgetId);
        boolean wasRunning = false;
        if (controller != null) {
            controller.cancel();
            wasRunning = !controller.isPaused();
        }

        TransitionController newController = new TransitionController(appWidgetId, Arrays.asList(slideIds));
        if (wasRunning) {
            newController.play();
        } else {
            AbstractWidgetLGProvider.startTransition(this, appWidgetId);
        }
        newController.start();

        getControllers().put(appWidgetId, newController);
    }
    
    private static HashMap<Integer, TransitionController> controllers;

    public static HashMap<Integer, TransitionController> getControllers() {
        if (controllers == null) {
            controllers = new HashMap<>();
        }
        return controllers;
    }

    /**
     * Does nothing when no controller is stored for the widget.
     */
    public static void updateController(int appWidgetId, int slide) {
        TransitionController controller = getControllers().get(appWidgetId);
        if (controller != null) {
            controller.updateSlide(slide);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
