/*
 * Opens VideoPopupActivity from a background intent and passes along the incoming intent's extras
 * unchanged.
 */
package com.lge.push.service;

import android.app.IntentService;
import android.content.Intent;

import com.lge.push.activities.VideoPopupActivity;

public class VideoPopupService extends IntentService {

    public VideoPopupService() {
        super("VideoPopupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent popupIntent = new Intent(this, VideoPopupActivity.class);
        // NEW_TASK is required to start an activity from a service, and MULTIPLE_TASK lets each
        // popup open in its own task.
        popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        popupIntent.putExtras(intent.getExtras());
        startActivity(popupIntent);
    }
}
