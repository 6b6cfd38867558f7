/*
 * IntentService that, on each start, launches the register, enabler and download tasks in parallel
 * on the AsyncTask thread pool. It then keeps its worker thread busy for two seconds before the
 * service stops itself. The three static task references are shared across service instances in
 * the process, so a task still running is not started twice.
 */
package com.lge.advertisementwidget.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.lge.advertisementwidget.task.DownloaderTask;
import com.lge.advertisementwidget.task.EnablerTask;
import com.lge.advertisementwidget.task.RegisterTask;

public class WidgetService extends IntentService {

    private static final int TIME_TO_LIVE = 2 * 1000;
    /**
     * Static so a later service instance in the same process sees a task started by an earlier
     * one.
     */
    private static AsyncTask mDownloadPackageTask;
    private static AsyncTask mEnablerTask;
    private static AsyncTask mRegisterTask;

    public WidgetService() {
        super("WidgetService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    	Log.i("WidgetService","onHandleIntent" );

        runRegisterTask();
        runEnableBannerTask();
        runDownloadPackageTask();

        startTimeToLive();
    }
	
	private void startTimeToLive() {
		try {
	        // IntentService stops itself once onHandleIntent returns; this 2000 ms sleep delays
	        // that stop.
	        Thread.sleep(TIME_TO_LIVE);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("WidgetService", "WidgetService - onDestroy");
    }

    private void runRegisterTask() {
        // Only a RUNNING task blocks a new one. PENDING or FINISHED tasks are replaced, since an
        // AsyncTask can execute just once.
        if(mRegisterTask == null || !(mRegisterTask.getStatus() == AsyncTask.Status.RUNNING))
        {
            mRegisterTask = new RegisterTask();
            // THREAD_POOL_EXECUTOR lets the three tasks run concurrently instead of one after
            // another on the serial default executor.
            mRegisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void runEnableBannerTask() {
        if (mEnablerTask == null || !(mEnablerTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mEnablerTask = new EnablerTask();
            mEnablerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void runDownloadPackageTask() {
        if(mDownloadPackageTask == null || !(mDownloadPackageTask.getStatus() == AsyncTask.Status.RUNNING ))
        {
            mDownloadPackageTask = new DownloaderTask();
            mDownloadPackageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

}
