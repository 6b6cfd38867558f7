/*
 * Shows the disclaimer notification after a delay if the terms are still not accepted.
 * scheduleDisclaimerNotification sets a one-hour alarm that broadcasts
 * SHOW_DISCLAIMER_NOTIFICATION back to this receiver, and onReceive checks TERMS_ACCEPTED at that
 * moment.
 */
package com.lge.advertisementwidget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.util.Utils;

import timber.log.Timber;

public class DisclaimerNotificationReceiver extends BroadcastReceiver {

    public static final String ACTION_SHOW_DISCLAIMER_NOTIFICATION = "SHOW_DISCLAIMER_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!ACTION_SHOW_DISCLAIMER_NOTIFICATION.equals(action)) {
            return;
        }

        Timber.d("onReceive - action: %s", intent.getAction());

        // The check runs at delivery time, so accepting the terms during the hour suppresses the
        // notification.
        if (!Utils.getPreferences().getBoolean("TERMS_ACCEPTED", false)) {
            AbstractWidgetLGProvider.showDisclaimerNotification(context);
        }
    }

    public static void scheduleDisclaimerNotification(Context context) {
        Timber.d("launching disclaimer alarm.");
        // 1000 * 60 * 60 is 3,600,000 ms, so the alarm fires one hour after now.
        long oneHourAfterCurrent = System.currentTimeMillis() + 1000 * 60 * 60;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, DisclaimerNotificationReceiver.class);
        i.setAction(DisclaimerNotificationReceiver.ACTION_SHOW_DISCLAIMER_NOTIFICATION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);

        // RTC does not wake the device, so delivery can wait until the device is awake. Scheduling
        // again with an equal PendingIntent replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC, oneHourAfterCurrent, pendingIntent);
    }
}
