package com.lge.advertisementwidget.manager;

import android.content.Context;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.push.manager.PushGenericPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class just makes the calls for the generic post available out of the manager package
 *
 */
public abstract class WidgetGenericPost extends PushGenericPost{

    @Override
    public abstract String getPostUrl();

    @Override
    public abstract JSONObject buildPostData() throws JSONException;

    /**
     * Always the application context, so posts do not hold on to an activity or receiver context.
     */
    @Override
    public Context getApplicationContext(){
        return WidgetApplication.getInstance().getApplicationContext();
    }
}
