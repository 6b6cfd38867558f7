/*
 * A started service that keeps one TransitionController thread per widget id in a static map. An
 * ADD_CONTROLLER intent carrying a slide-id array replaces that widget's controller. The old
 * controller is cancelled, its pause state is copied to a new one built from the ids, and the new
 * one is started and stored. Any other intent, including the null intent a sticky restart can
 * deliver, asks AbstractWidgetLGProvider to check its transition controllers.
 */
package com.lge.advertisementwidget.core.appwidget.controller;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;

import java.util.Arrays;
import java.util.HashMap;

public class TransitionService extends Service {

    public static final String SLIDE_LIST = "SLIDE_LIST";
    public static final String TAG = "TransitionService";


    public static final String ADD_TRANSITION_CONTROLLER = "ADD_CONTROLLER";

    /**
     * Created lazily and reachable from other classes through getTransitionControllers. It is
     * filled from onStartCommand, which runs on the main thread.
     */
    private static HashMap<Integer, TransitionController> transitionControllerMap;

    /**
     * Called directly from onStartCommand, so it runs on the main thread.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ADD_TRANSITION_CONTROLLER.equals(intent.getAction())) {
            Log.d(TAG, "onHandleIntent");

            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            long[] slideIds = intent.getLongArrayExtra(SLIDE_LIST);

            // A missing array does nothing. An empty one creates a controller whose thread ends at
            // once.
            if (slideIds != null) {
                // Boxed one by one so Arrays.asList yields a List of Long.
                Long[] slideWrapperIds = new Long[slideIds.length];
                for (int i = 0; i < slideIds.length; i++) {
                    slideWrapperIds[i] = slideIds[i];
                }

                createTransitionController(appWidgetId, slideWrapperIds);
            }
        }
        else {
            AbstractWidgetLGProvider.checkTransitionControllers();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getSimpleName(), "onDestroy");
    }

    private void createTransitionController(int appWidgetId, Long[] slideIds) {
        boolean paused = false;
        TransitionController transitionController = getTransitionControllers().get(appWidgetId);
        if (transitionController != null) {
            // The old thread keeps sleeping and ends when its current wait runs out, so both
            // threads can exist briefly.
            transitionController.cancel();
            paused = transitionController.isPaused();
        }

        // The new controller restores the widget's saved position, or 0 if it no longer fits.
        transitionController = new TransitionController(appWidgetId, Arrays.asList(slideIds));

        if (paused) {
            transitionController.pause();
        }

        transitionController.start();
        getTransitionControllers().put(appWidgetId, transitionController);

    }

    public static HashMap<Integer, TransitionController> getTransitionControllers() {
        if (transitionControllerMap == null) {
            transitionControllerMap = new HashMap<>();
        }
        return transitionControllerMap;
    }
}
