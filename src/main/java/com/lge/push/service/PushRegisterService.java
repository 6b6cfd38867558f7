/*
 * Runs as a scheduled network task that moves the device through push registration, driven by
 * flags in the app's private preferences. If the client is already registered for the configured
 * project number, it registers again when an earlier registration was flagged as waiting for
 * permissions, and it sends a pending permission-change post once a network is available.
 * Otherwise, if terms were accepted and the network is up, it registers and records whether
 * permissions were still missing. A flag is cleared only after its action has been started, and
 * every run asks to be rescheduled.
 */
package com.lge.push.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.lge.gcm.client.core.GCMRegister;
import com.lge.gcm.client.network.NetworkUtil;
import com.lge.push.core.PushConfig;
import com.lge.push.core.PushController;
import com.lge.push.manager.PostChangePermission;
import com.lge.push.util.PermissionsUtils;
import com.lge.push.util.PushConstants;

public class PushRegisterService extends GcmTaskService {

    /**
     * Preference key set to true when registration ran while permissions were missing, so that a
     * later run registers again once they are granted.
     */
    public static final String PUSH_ENABLE_REGISTER = "PUSH_ENABLE_REGISTER";

    @Override
    public int onRunTask(TaskParams taskParams) {
        Log.i("<PushRegister>", "<> PushRegisterService");
        final Context context = getApplication().getApplicationContext();

        // Flags live in preferences named after the package, so code that sets these keys must
        // write to the same file for this task to see them.
        SharedPreferences prefs = getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        GCMRegister gcmRegister = new GCMRegister(context);
        PushConfig pushConfig = PushController.getInstance().getConfig();

        boolean isRegister = gcmRegister.isRegistered(pushConfig.getProjectNumber());
        boolean hasAccepetedTerms = prefs.getBoolean("TERMS_ACCEPTED", false);
        boolean hasEnabledRegistrationByPermission = prefs.getBoolean(PUSH_ENABLE_REGISTER, false);
        boolean pushEnableWifiReceiver = prefs.getBoolean(PushConstants.PUSH_ENABLE_RECEIVER, false);

        if (isRegister) {
            if (hasEnabledRegistrationByPermission) {
                // Both conditions must hold; if either fails the flag stays set and the next
                // scheduled run tries again.
                if (PermissionsUtils.allPermissionsIsAccept(context) && NetworkUtil.isNetworkAvailable(context)) {
                    gcmRegister.registerClient(pushConfig, true);
                    editor.putBoolean(PUSH_ENABLE_REGISTER, false);
                }
            }

            // send the pending permission change once the network is available and clear the pref
            if (pushEnableWifiReceiver) {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    PostChangePermission changePermissionPost = new PostChangePermission();
                    changePermissionPost.createAsyncPost();
                    editor.putBoolean(PushConstants.PUSH_ENABLE_RECEIVER, false);
                }
            }

        } else if (hasAccepetedTerms) {
            boolean isConnected = NetworkUtil.isNetworkAvailable(context);
            if (isConnected) {
                // Registers even when permissions are missing; the flag then records that the
                // already-registered branch must register again after they are granted.
                gcmRegister.registerClient(pushConfig, true);
                if (PermissionsUtils.allPermissionsIsAccept(context)) {
                    editor.putBoolean(PUSH_ENABLE_REGISTER, false);
                } else {
                    editor.putBoolean(PUSH_ENABLE_REGISTER, true);
                }
            }
        }
        // commit writes synchronously, so the cleared or set flags are stored before the task
        // returns.
        editor.commit();
        // Asking for a reschedule on every result means conditions not met now, such as no
        // network, are retried on a later run.
        return GcmNetworkManager.RESULT_RESCHEDULE;
    }
}
