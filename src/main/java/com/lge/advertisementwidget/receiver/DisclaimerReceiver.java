/*
 * Opens CheckPermissionsActivity when the terms-update notification is clicked, and ignores every
 * other broadcast action.
 */
package com.lge.advertisementwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.advertisementwidget.activities.CheckPermissionsActivity;

public final class DisclaimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"br.ufc.great.termsandconditionslib.action.TERMS_UPDATE_NOTIFICATION_CLICK".equals(intent.getAction())) {
            return;
        }
        Intent i = new Intent(context, CheckPermissionsActivity.class);
        // A receiver's context is not an activity, so starting an activity from it needs a new
        // task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
