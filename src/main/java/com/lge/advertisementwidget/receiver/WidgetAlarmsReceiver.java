/*
 * Dispatches on the action's suffix. CLICK_SENDER_ACTION hands pending clicks to a fresh
 * ClickSenderController. CHECK_USER_INFO_ACTION compares the stored app version code and SDK
 * version with the current ones. A rise in either saves both and re-registers with GCM. Otherwise
 * it updates location, only when fine-location permission is granted. It then updates SIM
 * information if the carrier string differs from the "CARRIERS" preference.
 */
package com.lge.advertisementwidget.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lge.advertisementwidget.core.appwidget.controller.ClickSenderController;
import com.lge.advertisementwidget.core.gcm.GcmUtils;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.advertisementwidget.util.Utils;
import com.lge.push.util.PermissionsUtils;

/******************************************************************************************************************
 * Processes the ping from the AlarmManager class. Sends pending clicks through a ClickSenderController
 * or checks whether the user information has changed.
 *
 */
public class WidgetAlarmsReceiver extends BroadcastReceiver {
    private static final String TAG = "WidgetAlarmsReceiver";
    public static final String CLICK_SENDER_ACTION = "CLICK_SENDER_ACTION";
    public static final String CHECK_USER_INFO_ACTION = "CHECK_USER_INFO_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"<> onReceive - ACTION: " + intent.getAction());

        // endsWith lets an action that carries a prefix still match; any other action does
        // nothing.
        if(intent.getAction().endsWith(CLICK_SENDER_ACTION))
        {
            ClickSenderController clickSender = new ClickSenderController(context);
            clickSender.sendClickToServer();
        }
        else if(intent.getAction().endsWith(CHECK_USER_INFO_ACTION)) {
            final SharedPreferences mPreferences = Utils.getPreferences();

            // The -1 defaults make the first check count as a rise for any non-negative version,
            // so registration runs. An equal or lower value takes the else branch.
            final int savedVersionCode = mPreferences.getInt("version_code_key", -1);
            final int savedSDKVersion = mPreferences.getInt("sdk_version_key", -1);
            final int versionCode = UserInformation.getVersionCode();
            final int SDKVersion = UserInformation.getSdkVersion();

            if(versionCode > savedVersionCode || SDKVersion > savedSDKVersion) {
                final SharedPreferences.Editor mEditor = mPreferences.edit();
                mEditor.putInt("version_code_key", versionCode);
                mEditor.putInt("sdk_version_key", SDKVersion);
                // Both values are saved before registering, so the next alarm compares against the
                // new pair.
                mEditor.apply();

                GcmUtils.registerToGCM(true);
            }
            else
            {
                // If SDK and Version code is the same, checks if user's location is the same and in his SIM's card info
                if(PermissionsUtils.isPermissionAccepted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    GcmUtils.updateLocation();
                }

                final String actualSimCardInformation = UserInformation.getCarrierNames().toString();
                final String storedSimCardInformation = mPreferences.getString("CARRIERS", "");
                // Uses the same key and toString comparison as BootCompleteReceiver, so either
                // path detects a SIM change the same way.
                if(!actualSimCardInformation.equals(storedSimCardInformation)){
                    GcmUtils.updateSimCardInformation();
                }
            }
        }
    }
}
