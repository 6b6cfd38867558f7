/*
 * Runs in the background to send pending on/off changes to the server, once the terms are accepted
 * and GcmUtils reports the device as registered. A banner-receiver post is sent when the
 * ENABLE_RECEIVER_BANNER flag is true. A push-permission post is sent when PUSH_ENABLE_RECEIVER is
 * true. Each post also needs a network. The two checks are independent, so either post, both or
 * neither may go out in one run. onPreExecute stores the application context that the network
 * checks use.
 */
package com.lge.advertisementwidget.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.gcm.GcmUtils;
import com.lge.advertisementwidget.core.post.BannerReceiverPost;
import com.lge.advertisementwidget.util.Constants;
import com.lge.advertisementwidget.util.Utils;
import com.lge.gcm.client.network.NetworkUtil;
import com.lge.push.manager.PostChangePermission;

public class EnablerTask extends AsyncTask {
    private static final String TAG = "EnableBannerTask";
    private Context mContext;

    @Override
    protected void onPreExecute() {
        mContext = WidgetApplication.getInstance().getApplicationContext();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Log.d(TAG, "<> onRunTask");
        SharedPreferences prefs = Utils.getPreferences();
        boolean termsAccepted = prefs.getBoolean("TERMS_ACCEPTED", false);
        if (termsAccepted && GcmUtils.isRegistered()) {
            boolean isChanged = prefs.getBoolean(Constants.ENABLE_RECEIVER_BANNER, false);
            // Network availability is checked again before each post, so a lost connection skips
            // only the posts that follow it.
            if (isChanged && NetworkUtil.isNetworkAvailable(mContext)) {
                BannerReceiverPost mBannerReceiverPost = new BannerReceiverPost();
                mBannerReceiverPost.createAsyncPost();
                // Logs the stored banner-enabled preference, defaulting to true, not any result of
                // the post.
                Log.d(TAG, "<> Banner status changes > "
                        + prefs.getBoolean("BANNER_ENABLED", true));
            }
            boolean changePush = prefs.getBoolean("PUSH_ENABLE_RECEIVER", false);
            // Runs even when the banner branch was skipped; only the push flag and the network
            // decide it.
            if (changePush && NetworkUtil.isNetworkAvailable(mContext)) {
                PostChangePermission postChangePermission = new PostChangePermission();
                postChangePermission.createAsyncPost();
                Log.d(TAG, "<> Push status changes > "
                        + prefs.getBoolean("enable_notifications_prefs_key", true));
            }

        }
        return null;
    }
}
