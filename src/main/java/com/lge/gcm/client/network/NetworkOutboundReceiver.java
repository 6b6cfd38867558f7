/*
 * Forwards every broadcast it receives, whatever its action, to
 * NetworkHelper.onNetworkStateChanged, and skips only a null intent.
 */
package com.lge.gcm.client.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class NetworkOutboundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("onReceive");
        if(intent != null)
            NetworkHelper.onNetworkStateChanged(context);
    }
}
