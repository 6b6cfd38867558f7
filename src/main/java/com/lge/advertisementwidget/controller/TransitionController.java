/*
 * Background thread that advances one widget's slide view on a timer. Each slide has its own
 * waiting time in seconds, loaded once when the thread starts. The loop sleeps for the current
 * slide's time, then tells the widget host to show the next view and moves the position on.
 * showNext and showPrevious save the position per widget and interrupt the sleep so the timer
 * restarts. Pausing or a raised reload flag holds the current slide, and cancel ends the loop.
 */
package com.lge.advertisementwidget.controller;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.database.dao.SlideDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread used to control the slide transition timer, using the slides waiting time.
 */
public class TransitionController extends Thread {

    public static final String LAST_POSITION_PREFERENCE = "LAST_POSITION_";

    private final SharedPreferences mSharedPreferences;

    /**
     * Start of the current wait in milliseconds. Zero means the wait has ended and the slide is
     * due to change.
     */
    long lastTimeChecked;
	int mAppWidgetId;
	private List<Integer> waitingTimeList = new ArrayList<Integer>();
	private List<Long> mSlides;
	private volatile boolean mCancelled;
	private volatile boolean mPaused;
    int mSlidePosition;

    /**
     * Controller constructor.
     *
     * @param appWidgetId Home screen widget ID.
     * @param slides      List of slides.
     */
    public TransitionController(int appWidgetId, List<Long> slides) {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        mSharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        mAppWidgetId = appWidgetId;
        mSlides = new ArrayList<Long>(slides);
        mSlidePosition = mSharedPreferences.getInt(LAST_POSITION_PREFERENCE + appWidgetId, 0);
        // Resets a saved position that no longer fits, such as position 4 saved before the list
        // shrank to three slides, to 0.
        if (mSlidePosition >= mSlides.size()) {
            mSlidePosition = 0;
        }
        Log.e(getClass().getSimpleName(), "Transition Controller Initialized for " + appWidgetId +
                " with slidesID " + slides);
    }

    @Override
    public void run() {
        onPreExecute();
        doInBackground();
    }
	
	private void onPreExecute() {
		Log.e(getClass().getSimpleName(), "On pre-execute " + mAppWidgetId);
		
		SlideDAO mSlideDAO = new SlideDAO();
		for (Long slideId : mSlides) {
			waitingTimeList.add(mSlideDAO.getSlideWaitingTime(slideId));
		}
	}

	private Object doInBackground() {
		Log.e(getClass().getSimpleName(), "Do in background " + mAppWidgetId);
		lastTimeChecked = System.currentTimeMillis();
		while (true) {
            if (lastTimeChecked != 0) {
                // An empty slide list has size 0, which is not greater than position 0, so the
                // thread ends on the first pass.
                if (waitingTimeList.size() > mSlidePosition) {
                    long diff = (System.currentTimeMillis() - lastTimeChecked);
                    // Example: a 5-second slide checked 1200 ms after the timer started sleeps
                    // 3800 ms.
                    long waitingTime = waitingTimeList.get(mSlidePosition) * 1000 - diff;
                    lastTimeChecked = 0;
                    try {
                        // Clears any interrupt left by showNext, which this thread also calls on
                        // itself, so the new sleep is not cut short at once.
                        Thread.interrupted();
                        if (waitingTime < 0) {
                            waitingTime = 0;
                            // A deadline that has already passed restarts the full wait from now
                            // instead of advancing at once.
                            lastTimeChecked = System.currentTimeMillis();
                        }
                        Thread.sleep(waitingTime);
                    } catch (InterruptedException e) {
                        Log.e(getClass().getSimpleName(), "Interrupted");
                    }
                } else {
                    Log.e(getClass().getSimpleName(), "exit waitingTimeList.size() < mSlidePosition");
                    break;
                }
            } else {
                if (!mCancelled) {
                    // While the factory is reloading or the widget is paused, the timer restarts
                    // and the slide stays.
                    if (!PackageControllerLarge.wait && !mPaused) {
                        Context mContext = WidgetApplication.getInstance().getApplicationContext();
                        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                                AbstractWidgetLGProvider.getLayoutId(mAppWidgetId));
                        rv.showNext(R.id.widget_main_vf_container);
                        AppWidgetManager.getInstance(mContext).partiallyUpdateAppWidget(mAppWidgetId,
                                rv);
                        showNext();
                    } else {
                        lastTimeChecked = System.currentTimeMillis();
                    }
                } else {
                    // The cancel flag is only checked here, after the current sleep has ended.
                    break;
                }
            }
		}
		return null;
	}

    public void showPrevious() {
        if (mSlides.size() > 0) {
            // Java's remainder keeps the sign, so position 0 of 4 gives -1, which the check below
            // turns into 3. With no slides the position stays as it is.
            mSlidePosition = (mSlidePosition - 1) % mSlides.size();
        }
        if (mSlidePosition < 0) {
            mSlidePosition = mSlides.size() + mSlidePosition;
        }
        mSharedPreferences.edit().putInt(LAST_POSITION_PREFERENCE + mAppWidgetId, mSlidePosition).apply();
        lastTimeChecked = System.currentTimeMillis();
        interrupt();
    }

    public void showNext() {
        if (mSlides.size() > 0) {
            // Wraps to the start: position 3 of 4 becomes 0.
            mSlidePosition = (mSlidePosition + 1) % mSlides.size();
        }
        mSharedPreferences.edit().putInt(LAST_POSITION_PREFERENCE + mAppWidgetId, mSlidePosition).apply();
        // Resetting the timer and interrupting the sleep gives the new slide its full waiting
        // time.
        lastTimeChecked = System.currentTimeMillis();
        interrupt();
    }
	
	public void cancel() {
		mCancelled = true;
	}

	public void pause() {
		mPaused = true;
	}

	public void play() {
		mPaused = false;
	}

	public boolean isPaused() {
		return mPaused;
	}
}
