package com.lge.advertisementwidget.application;

import android.app.Application;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.model.PersistableIntLinkedHashSet;

/**
 * The app's start: sets up the widget and its push part for the whole process.
 */
public class AdvertisementWidgetApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WidgetApplication.getInstance().initialize(this);
        // The placed widgets and the widget's local receivers, for every start of the process.
        AbstractWidgetLGProvider.sWidgetIds = new PersistableIntLinkedHashSet(this);
        AbstractWidgetLGProvider.registerLocalReceivers(this);
    }
}
