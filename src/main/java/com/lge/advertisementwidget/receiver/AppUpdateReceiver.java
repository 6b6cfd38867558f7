/*
 * Reacts to this app's own package being replaced by adjusting stored preferences. Both helpers
 * compare the installed version code with the one stored under version_code_key, which reads as -1
 * when absent, and act only when the installed code is higher. Neither helper writes
 * version_code_key, so both see the same old value. One records whether the REGISTER_TO_FCM flag
 * should be set, and the other clears the wifi-only update setting and may turn the banner back
 * on.
 */
package com.lge.advertisementwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lge.advertisementwidget.util.UserInformation;
import com.lge.advertisementwidget.util.Utils;

import timber.log.Timber;

public class AppUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions, including a null action, are ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }

        Timber.d("onReceive - action: %s", intent.getAction());

        registerToFcmOnUpgrade();
        resetUpdateFlags();
    }

    private void registerToFcmOnUpgrade() {
        SharedPreferences prefs = Utils.getPreferences();
        int currentVersionCode = UserInformation.getVersionCode();
        int oldVersionCode = prefs.getInt("version_code_key", -1);
        if (currentVersionCode > oldVersionCode) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("REGISTER_TO_FCM",
                isLegacyUpgrade(currentVersionCode, oldVersionCode));
            editor.apply();
        }
    }

    private static boolean isLegacyUpgrade(int currentVersionCode, int oldVersionCode) {
        // True only when an earlier install below 39 moves to 39 or later: old 38 to new 39 gives
        // true, while old -1 (nothing stored) gives false because of the first check.
        return oldVersionCode > 0 && oldVersionCode < 39 && currentVersionCode >= 39;
    }

    private void resetUpdateFlags() {
        SharedPreferences prefs = Utils.getPreferences();
        int currentVersionCode = UserInformation.getVersionCode();
        int oldVersionCode = prefs.getInt("version_code_key", -1);
        if (currentVersionCode > oldVersionCode) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("wifi_update_prefs_key", false);
            Timber.d("checkUserInfo - only wifi false.");
            // commit writes synchronously, so the flag is stored before the banner preferences are
            // read below.
            editor.commit();

            boolean isWidgetDisabled = prefs.getBoolean("WIDGET_DISABLED", false);
            boolean isUserOptedForBanner = prefs.getBoolean("BANNER_ENABLED", true);

            // The banner is forced back on only when the widget is still enabled but the banner
            // was switched off.
            if (!isWidgetDisabled && !isUserOptedForBanner) {
                Timber.d("checkUserInfo - banner enabled.");
                editor = prefs.edit();
                editor.putBoolean("BANNER_ENABLED", true);
                editor.putBoolean("ENABLE_RECEIVER_BANNER", true);
                editor.commit();
            }
        }
    }
}
