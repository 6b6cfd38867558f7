/*
 * Decides, on each broadcast it receives, whether to register with GCM again so that a missing
 * IMEI, locale or location can reach the server. It reads flags from the app's private shared
 * preferences and the state of two runtime permissions, calls GcmUtils.registerToGCM(true) for
 * each missing item it is allowed to collect, and clears its own enable flag once both IMEI and
 * locale are stored.
 */
package com.lge.advertisementwidget.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.util.Log;

import com.lge.advertisementwidget.core.gcm.GcmUtils;
import com.lge.gcm.client.network.NetworkUtil;
import com.lge.push.util.PermissionsUtils;

/**
 *
 * This receiver will handle the re-registration logic when it needs to be done.
 *
 */
public class RegisterReceiver extends BroadcastReceiver {

    /**
     * Preference key read in onReceive; this class sets it back to false once both the IMEI and
     * the locale have been stored.
     */
    public static final String ENABLE_REGISTER_ON_NETWORK_CHANGE = "ENABLE_REGISTER_ON_NETWORK_CHANGE";

    private static final String TAG = "<<RegisterReceiver>>";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        boolean isEnabled = prefs.getBoolean(ENABLE_REGISTER_ON_NETWORK_CHANGE, false);
        boolean isTermsAccepted = prefs.getBoolean("TERMS_ACCEPTED", false);
        boolean isLocationGpsSent = prefs.getBoolean("locale_gps_registered", false);
        boolean isFineLocationAccepted = PermissionsUtils.isPermissionAccepted(context, "android.permission.ACCESS_FINE_LOCATION");
        boolean isReadPhoneStateAccepted = PermissionsUtils.isPermissionAccepted(context, "android.permission.READ_PHONE_STATE");

        Log.i(TAG, "<> onReceive # Action: " + intent.getAction());
        Log.d(TAG, "<> isTermsAccepted " + isTermsAccepted + " | isEnabled: " + isEnabled + " | isLocationGpsSent: " + isLocationGpsSent);
        // Nothing runs until the terms are accepted. After that, work is done while the flag is on
        // or the GPS location is not yet marked as sent, so an unsent location keeps this path
        // active even after the flag is cleared.
        if (isTermsAccepted && (isEnabled || !isLocationGpsSent)) {
            // If the feature is enabled, check if the user has IMEI and Locale information.
            // If there are some missing, re-register to the GCM.

            String lastSentImei = prefs.getString("REGISTRATION_IMEI", "");
            String lastSentLocale = prefs.getString("REGISTRATION_LOCALE", "");
            // An empty string means the value was never stored, because both reads default to "".
            if (lastSentImei.isEmpty() || lastSentLocale.isEmpty()) {
                // Each missing value is handled only when its permission is granted; with both
                // values missing and both permissions granted, registration is requested once for
                // each.
                if (lastSentImei.isEmpty() && isReadPhoneStateAccepted) {
                    // Re-register so the IMEI gets sent to GCM
                    Log.d(TAG,"<> onReceive # Registering to update IMEI.");

                    GcmUtils.registerToGCM(true);
                }
                if (lastSentLocale.isEmpty() && isFineLocationAccepted) {
                    // Re-register so the locale gets sent to GCM
                    Log.d(TAG,"<> onReceive # Registering to update locale.");

                    GcmUtils.registerToGCM(true);
                }
            } else if (! isLocationGpsSent && NetworkUtil.isNetworkAvailable(context)) {
                Log.d(TAG, "<> onReceive # Registering to GPS_LOCATION.");

                try {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    // Registers only if the GPS or the network provider is enabled; otherwise
                    // nothing happens until a later broadcast. Any exception here is logged and
                    // swallowed.
                    if (gps_enabled || network_enabled) {
                        GcmUtils.registerToGCM(true);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "<> onReceive CLIENT ERROR - Location service disabled.");
                    e.printStackTrace();
                }
            }

            // Runs whichever branch was taken above, so once both values exist the flag is turned
            // off; apply() writes the change asynchronously.
            if (! lastSentImei.isEmpty() && ! lastSentLocale.isEmpty()) {
                // IMEI and locale were already sent -> disable for future network changes
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(ENABLE_REGISTER_ON_NETWORK_CHANGE, false);
                editor.apply();
            }

        }
    }
}
