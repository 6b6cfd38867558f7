/*
 * Base class for the widget's posts. It supplies the application context to PushGenericPost and
 * leaves the endpoint URL and the JSON body for each subclass to define.
 */
package com.lge.advertisementwidget.core.post;

import android.content.Context;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.push.manager.PushGenericPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic Post. All posts should extends it.
 */
public abstract class WidgetGenericPost extends PushGenericPost {
    @Override
    public Context getApplicationContext() {
        return WidgetApplication.getInstance().getApplicationContext();
    }

    @Override
    public abstract String getPostUrl();

    @Override
    public abstract JSONObject buildPostData() throws JSONException;
}
