package com.lge.gcm.client.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * <pre>
 *
 * The Google Play Services library provides an extended set of API methods for GCM, in
 * the com.google.android.gms.gcm package. Extending the GcmListenerService class
 * is the recommended approach for receiving messages
 *
 * To receive messages you need to declare a service in your manifest file and set the intent filter
 * to GCM_MESSAGE to process the message
 *
 * </pre>
 *
 */
public class GCMMessageService extends GcmListenerService {
    /**
     * Relays each downstream message as a broadcast rather than handling it here.
     */
    private static final String LOG_TAG = "GCM_MESSAGE_SERVICE";


    /**
     * Broadcast the message received from GCM.
     *
     * @param from SenderID
     * @param data Message payload.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(LOG_TAG, "onMessageReceived");
        Intent intent = new Intent();
        // The whole payload bundle is copied into the extras unchanged; the sender id is not
        // forwarded.
        intent.putExtras(data);
        // Receivers must filter on the package-prefixed action.
        intent.setAction(getPackageName() + ".GCM_MESSAGE");
        // Delivered to this app's manifest receivers too, which implicit broadcasts are not.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
