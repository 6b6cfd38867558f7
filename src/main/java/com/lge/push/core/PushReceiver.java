/*
 * Forwards every broadcast it receives to PushService as a wakeful start, but only once
 * TERMS_ACCEPTED is true in the package preference file; until then the intent is dropped.
 */
package com.lge.push.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.lge.push.application.PusherApplication;

public class PushReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PushReceiver", "> ACTION: " + intent.getAction());

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean termsAc = preferences.getBoolean(PusherApplication.TERMS_ACCEPTED, false);

        if (termsAc) {
            ComponentName comp = new ComponentName(context.getPackageName(),
                    PushService.class.getName());
            // setComponent retargets the same intent, so its action and extras reach PushService
            // unchanged, and the wake lock is held for the service to release.
            startWakefulService(context, (intent.setComponent(comp)));
        }
    }
}
