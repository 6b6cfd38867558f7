package com.lge.advertisementwidget.application;

import android.app.Application;

/**
 * The app's start: sets up the widget and its push part for the whole process.
 */
public class AdvertisementWidgetApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WidgetApplication.getInstance().initialize(this);
    }
}
