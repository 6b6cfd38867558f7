/*
 * Redraws the placed widgets by sending each of the two widget providers an update broadcast that
 * carries its own widget ids. After that it starts WidgetService, but only when
 * setAllowUpdate(true) has been called.
 */
package com.lge.advertisementwidget.job;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.core.appwidget.WidgetLGProviderLarge;
import com.lge.advertisementwidget.core.appwidget.WidgetLGProviderSmall;
import com.lge.advertisementwidget.service.WidgetService;

/**
 * The widget update that WidgetJobService runs: redraws every placed widget, starts the
 * background sync with the server when allowed, and reloads the slides.
 */
public class WidgetUpdateTask {

    /**
     * Static and false until setAllowUpdate(true) runs in this process, so a fresh process skips
     * the service start.
     */
    private static boolean sAllowUpdate;

    public static void setAllowUpdate(boolean allowUpdate) {
        sAllowUpdate = allowUpdate;
    }

    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each provider gets its own broadcast because getAppWidgetIds returns only the ids placed
        // for that component; with none placed, the broadcast carries an empty array.
        for (Class<?> provider : new Class<?>[]{WidgetLGProviderLarge.class, WidgetLGProviderSmall.class}) {
            Intent intent = new Intent(context, provider);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    manager.getAppWidgetIds(new ComponentName(context, provider)));
            context.sendBroadcast(intent);
        }
        if (sAllowUpdate) {
            context.startService(new Intent(context, WidgetService.class));
        }
    }

    public static void refresh() {
        AbstractWidgetLGProvider.notifyUpdates();
    }
}
