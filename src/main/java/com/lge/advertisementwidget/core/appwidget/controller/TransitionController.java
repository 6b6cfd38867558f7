/*
 * Runs one thread per widget that advances the widget's slide flipper on a timer. Before the loop
 * starts, it reads each slide's waiting time in seconds from SlideDAO. The loop sleeps for
 * whatever remains of the current slide's time, then calls showNext unless the shared reload flag
 * or pause is set. showNext, showPrevious and updateSlide can be called from other threads; they
 * restart the timer and interrupt the sleep. The position is saved per widget id in shared
 * preferences, so a replacement controller resumes where this one stopped.
 */
package com.lge.advertisementwidget.core.appwidget.controller;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.database.dao.SlideDAO;
import com.lge.advertisementwidget.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TransitionController extends Thread {

    /**
     * The key is this prefix plus the widget id, for example LAST_POSITION_42 for widget 42.
     */
    private static final String LAST_POSITION_PREFERENCE = "LAST_POSITION_";
    private final SharedPreferences mSharedPreferences;
    private static final String TAG = "TransitionController";
    //List of slides in the current package
    private List<Long> mSlides;

    /**
     * Waiting times in seconds, one per entry of mSlides and in the same order. The thread fills
     * it itself in onPreExecute.
     */
    private List<Integer> waitingTimeList;
    //Id of the widget that is launching this TransitionController
    private int mAppWidgetId;
    //Index of the current slide position.
    private int mSlidePosition;
    //Boolean that indicates that this widget is paused.
    private volatile boolean mPaused;
    //Set to let the thread finish its execution
    private volatile boolean mCancelled;

    /**
     * Nonzero means a new wait must be computed from this start time. Zero means the last wait has
     * run out and the loop should decide whether to advance.
     */
    private long lastTimeChecked;

    /**
     * Transition slide controller constructor.
     * It keeps track of the slide's index and play timer.
     *
     * @param appWidgetId id of the widget that started the
     *                    TransitionController thread.
     * @param slides      list of slides that are playing
     */
    public TransitionController(int appWidgetId, List<Long> slides) {
        Log.d(TAG, "Transition Controller Initialized for " + appWidgetId + " with slidesID " + slides);

        mSharedPreferences = Utils.getPreferences();

        mAppWidgetId = appWidgetId;
        // A copy, so later changes to the caller's list do not reach this thread.
        mSlides = new ArrayList<>(slides);

        // The saved position may point past a shorter new list. Example: position 4 saved with 3
        // slides falls back to 0.
        mSlidePosition = mSharedPreferences.getInt(LAST_POSITION_PREFERENCE + mAppWidgetId, 0);

        if (mSlidePosition >= mSlides.size()) {
            mSlidePosition = 0;
        }
    }

    @Override
    public void run() {
        onPreExecute();
        doInBackground();
    }

    /**
     * Actions executed before the thread starts
     */
    private void onPreExecute() {
        Log.d(TAG, "On pre-execute " + mAppWidgetId);
        SlideDAO slideDAO = new SlideDAO();
        waitingTimeList = new ArrayList<>();
        for (Long slideId : mSlides) {
            waitingTimeList.add(slideDAO.getSlideWaitingTime(slideId));
        }
    }

    private Object doInBackground() {

        Log.d(TAG, "Do in background " + mAppWidgetId);
        lastTimeChecked = System.currentTimeMillis();

        long waitingTime;

        while (true) {
            if (lastTimeChecked != 0) {
                // With an empty slide list the position is 0 and this list is empty, so the thread
                // exits at once.
                if (waitingTimeList.size() > mSlidePosition) {
                    // Example: 8 seconds with 1500 ms already elapsed since the timer started
                    // gives a 6500 ms sleep.
                    waitingTime = waitingTimeList.get(mSlidePosition) * 1000 - (System.currentTimeMillis() - lastTimeChecked);
                    lastTimeChecked = 0;
                }
                else {
                    Log.e(TAG, "exit waitingTimeList.size() < mSlidePosition");
                    break;
                }
            }
            else {
                // Cancellation is only seen here, after a wait has fully run out, so a cancelled
                // thread can live for up to one more slide period.
                if (mCancelled) {
                    break;
                }
                else if (!AbstractPackageController.wait && !mPaused) {
                    // showNext sets a new start time, so the next pass computes the full wait for
                    // the new slide.
                    showNext();
                    continue;
                }
                // While paused or reloading, the timer restarts from now, so the thread sleeps a
                // full slide period before checking again.
                lastTimeChecked = System.currentTimeMillis();
                continue;
            }

            try {
                //Clear any pending interrupt before sleeping; showNext/showPrevious
                //interrupt the sleep to restart the timer.
                Thread.interrupted();

                // A negative remainder is clamped to zero and the timer restarted from now, so the
                // next pass recomputes the wait for the same slide rather than advancing.
                if (waitingTime < 0) {
                    waitingTime = 0;
                    lastTimeChecked = System.currentTimeMillis();
                }

                Thread.sleep(waitingTime);
            } catch (InterruptedException e) {
                // Interrupts come from showNext, showPrevious and updateSlide. These have already
                // set a nonzero start time, so the loop begins a fresh wait for the new position.
                Log.e(TAG, "Interrupted");
            }

        }
        return null;
    }

    /**
     * Use the RemoteViews to perform a showPrevious on the requested appWidgetId
     */
    public synchronized void showPrevious() {
        // With one slide or none there is nothing to flip, but the timer is still restarted below.
        if (mSlides.size() > 1) {
            // Wraps around: position 0 moves to the last slide.
            if (mSlidePosition == 0) {
                mSlidePosition = mSlides.size() - 1;
            }
            else {
                mSlidePosition--;
            }
            Log.d(TAG, "showPrevious > mSlidePosition: " + mSlidePosition);

            final Context context = WidgetApplication.getInstance().getApplicationContext();

            // On N and above, the flip is sent as a broadcast limited to this app's package. It
            // carries the widget id and the action under the keys WIDGET_ID and WIDGET_ACTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent showPreviousIntent = new Intent();
                showPreviousIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                showPreviousIntent.putExtra("WIDGET_ID", mAppWidgetId);
                showPreviousIntent.putExtra("WIDGET_ACTION", "SHOW_PREVIOUS");
                showPreviousIntent.setPackage(context.getPackageName());
                context.sendBroadcast(showPreviousIntent);
            } else {
                // Below N, the flip is applied directly to this widget's layout as a partial
                // update, which leaves its other views untouched.
                int layoutId = AbstractWidgetLGProvider.getLayoutId(mAppWidgetId);

                RemoteViews remoteViews = new RemoteViews(
                        context.getPackageName(),
                        layoutId);
                remoteViews.showPrevious(R.id.widget_main_vf_container);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(mAppWidgetId, remoteViews);
            }
            // Saved so a replacement controller for this widget starts from this slide.
            mSharedPreferences.edit().putInt(LAST_POSITION_PREFERENCE + mAppWidgetId, mSlidePosition).apply();
        }

        // When the loop itself calls this, the interrupt only sets the flag, which
        // Thread.interrupted clears before the next sleep.
        lastTimeChecked = System.currentTimeMillis();
        this.interrupt();
    }

    /**
     * Use the RemoteViews to perform a showNext on the requested appWidgetId
     */
    public synchronized void showNext() {
        if (mSlides.size() > 1) {
            // Wraps around: with 3 slides, position 2 moves to 0.
            if (mSlidePosition == mSlides.size() - 1) {
                mSlidePosition = 0;
            }
            else {
                mSlidePosition++;
            }

            Log.d(TAG, "showNext > mSlidePosition: " + mSlidePosition);

            final Context context = WidgetApplication.getInstance().getApplicationContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent showNextIntent = new Intent();
                showNextIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                showNextIntent.putExtra("WIDGET_ID", mAppWidgetId);
                showNextIntent.putExtra("WIDGET_ACTION", "SHOW_NEXT");
                showNextIntent.setPackage(context.getPackageName());
                context.sendBroadcast(showNextIntent);
            } else {
                int layoutId = AbstractWidgetLGProvider.getLayoutId(mAppWidgetId);

                RemoteViews remoteViews = new RemoteViews(
                        context.getPackageName(),
                        layoutId);
                remoteViews.showNext(R.id.widget_main_vf_container);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(mAppWidgetId, remoteViews);
            }
            mSharedPreferences.edit().putInt(LAST_POSITION_PREFERENCE + mAppWidgetId, mSlidePosition).apply();
        }

        lastTimeChecked = System.currentTimeMillis();
        this.interrupt();

    }

    /**
     * Moves to the given slide position, stores it and restarts the timer there.
     */
    public synchronized void updateSlide(int position) {
        // An out-of-range position is ignored but the timer is still restarted. Only the index and
        // the saved position change; no view update is sent here.
        if (position >= 0 && position < mSlides.size()) {
            mSlidePosition = position;
            mSharedPreferences.edit().putInt(LAST_POSITION_PREFERENCE + mAppWidgetId, mSlidePosition).apply();
        }
        lastTimeChecked = System.currentTimeMillis();
        this.interrupt();
    }

    //region GETTER AND SETTERS

    /**
     * Cancels this controller so the thread can finish its execution
     */
    public void cancel() {
        // The thread notices this only when its current wait runs out.
        mCancelled = true;
    }


    /**
     * Pause the thread transition
     */
    public void pause() {
        // Does not wake the sleeping thread; it takes effect when the current wait ends, and the
        // thread then rechecks once per slide period.
        mPaused = true;
    }

    /**
     * Resume thread transition
     */
    public void play() {
        mPaused = false;
    }

    /**
     * Read by TransitionService so a replacement controller inherits the pause.
     */
    public boolean isPaused() {
        return mPaused;
    }

    //endregion
}
