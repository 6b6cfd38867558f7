/*
 * Shows and clears a single promotional notification for the app. showNotification picks the small
 * icon by platform level. buildSingleNotification wraps the caller's Intent in a PendingIntent
 * that opens an activity and builds a big-text notification that auto-cancels when tapped and
 * shows publicly on the lock screen. presentNotification posts it. Every post uses one fixed id,
 * so a new notification replaces the previous one, and clearNotification removes whichever is
 * showing. The class extends Notification but uses none of its fields.
 */
package com.lge.advertisementwidget.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.application.WidgetApplication;

public class NotificationHelper extends Notification {
    /**
     * One id is shared by notify and cancel, so only one notification from this helper exists at a
     * time.
     */
    private static final int NOTIFICATION_ID = 2001;

    public void clearNotification() {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void showNotification(String titulo, String message, Intent intent) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        // Lollipop and later draw small icons as single-colour silhouettes, so those levels get
        // the no-colour drawable and older levels get the coloured one.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            presentNotification(R.drawable.widget_no_color_2, titulo, message, intent);
        } else {
            presentNotification(R.drawable.widget_color, titulo, message, intent);
        }
    }

    private void presentNotification(int icon, String titulo, String message, Intent intent) {
        Notification singleNotification = buildSingleNotification(icon, titulo, message, intent);
        Context context = WidgetApplication.getInstance().getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, singleNotification);
    }

    private Notification buildSingleNotification(int icon, String titulo, String message, Intent intent) {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        // With request code 0 and FLAG_UPDATE_CURRENT, a new Intent that matches an earlier one
        // apart from its extras reuses the existing PendingIntent and replaces its extras.
        PendingIntent appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle shows the whole message when expanded, while the collapsed view shows the
        // content text. The colour resource tints the notification on levels that support it.
        return new NotificationCompat.Builder(context).setCategory(Notification.CATEGORY_PROMO)
                .setContentTitle(titulo)
                .setColor(context.getResources().getColor(R.color.lg_notification_color))
                .setContentText(message)
                .setContentIntent(appIntent)
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .build();
    }
}
