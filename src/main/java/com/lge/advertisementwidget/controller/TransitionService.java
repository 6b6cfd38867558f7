/*
 * Started service that keeps one transition thread per widget. An ADD_CONTROLLER intent carries
 * the widget id and the slide ids. The service cancels any thread already registered for that id,
 * starts a new one and records it in the static map. The slide factory also reads and clears
 * entries in that map.
 */
package com.lge.advertisementwidget.controller;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Service class used to control the slides transition.
 */
public class TransitionService extends Service {
    public static final String SLIDE_LIST = "SLIDE_LIST";
    public static final String ADD_TRANSITION_CONTROLLER = "ADD_CONTROLLER";
    /**
     * Keyed by widget id, holding the latest controller started for each widget.
     */
    public static HashMap<Integer, TransitionController> transitionControllerMap = new HashMap<Integer, TransitionController>();

    protected void onHandleIntent(Intent intent) {

        if (intent != null && ADD_TRANSITION_CONTROLLER.equals(intent.getAction())) {
            
            Log.e(getClass().getSimpleName(), "Called main intent");
            
            // A missing id extra falls back to 0.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            long[] slideIds = intent.getLongArrayExtra(SLIDE_LIST);

            // Boxed so Arrays.asList gives a List<Long>. A missing SLIDE_LIST extra makes
            // slideIds null and throws here.
            Long[] slideWrapperIds = new Long[slideIds.length];

            for (int i = 0; i < slideIds.length; i++) {
                slideWrapperIds[i] = slideIds[i];
            }
            
            createTransitionController(appWidgetId, slideWrapperIds);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        // START_STICKY lets the system restart the service with a null intent, which
        // onHandleIntent ignores.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(getClass().getSimpleName(), "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.e(getClass().getSimpleName(), "onDestroy");
    }

    private void createTransitionController(int appWidgetId, Long[] slideIds) {
        
        TransitionController mTransitionController = transitionControllerMap.get(appWidgetId);
        if (mTransitionController != null) {
            // The old thread only stops after its current sleep ends, so for a short time both
            // threads may run.
            mTransitionController.cancel();
        }
        
        mTransitionController = new TransitionController(appWidgetId, Arrays.asList(slideIds));
        mTransitionController.start();
        transitionControllerMap.put(appWidgetId, mTransitionController);
    }
}
