package com.lge.advertisementwidget.application;

import android.app.Application;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.model.PersistableIntLinkedHashSet;

import timber.log.Timber;

/**
 * The app's start: sets up the widget and its push part for the whole process.
 */
public class AdvertisementWidgetApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // A debug tree is planted in every build, so Timber output always goes to logcat.
        Timber.plant(new Timber.DebugTree());
        // WidgetApplication is set up first, before the widget ids and receivers below.
        WidgetApplication.getInstance().initialize(this);
        // The placed widgets and the widget's local receivers, for every start of the process.
        AbstractWidgetLGProvider.sWidgetIds = new PersistableIntLinkedHashSet(this);
        AbstractWidgetLGProvider.registerLocalReceivers(this);
    }
}
