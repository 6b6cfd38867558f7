/*
 * Reports notification clicks: any broadcast whose action ends with the package-scoped click
 * action gets a new PushClickController, which is asked to send the click to the server.
 */
package com.lge.push.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lge.push.application.PusherApplication;
import com.lge.push.util.PushClickController;

public class PushClickReceiver extends BroadcastReceiver {
    private static final String TAG = "ClickSenderReceiver";
    /**
     * Built when the class loads, so PusherApplication.initialize must already have run.
     */
    public static final String PUSH_CLICK_ACTION = PusherApplication.getInstance().getApplicationContext().getPackageName() + ".PUSH_CLICK_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().endsWith(PUSH_CLICK_ACTION)) {
            Log.d(TAG, "<> PUSH_CLICK_ACTION");

            PushClickController pushClickController = new PushClickController(context);
            pushClickController.sendClickToServer();
        }
    }
}
