package com.lge.gcm.client.core;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * <pre>
 *
 * This Service is used to handle with token expiration
 *
 * The system calls onTokenRefresh() when it requires an update to the current token. This occurs
 * when :
 *      - The app is restored to a new device
 *      - The user uninstalls/reinstall the app
 *      - The user clear app data
 *
 * </pre>
 *
 */
public class GCMInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * Forwards token refresh to a broadcast so the app's receiver starts the new registration.
     */
    private static final String TAG = "GCMInstanceIDLS";

    /**
     * Function called when the system determines that the
     * tokens need to be refreshed.
     *
     * This function broadcasts a GCM_OLD_ID action, so that a
     * receiver can start a new token generation.
     *
     */
    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "onTokenRefresh");
        Intent intent = new Intent();
        // The action is prefixed with the package name, so receivers must register the same
        // prefixed action.
        intent.setAction(getPackageName() + ".GCM_OLD_ID");
        // Delivered to this app's manifest receivers too, which implicit broadcasts are not.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
