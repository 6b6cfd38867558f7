/*
 * Reports to the server whether the user has notifications enabled, sending the device's
 * ANDROID_ID with the enable_notifications_prefs_key preference. createAsyncPost wraps the
 * parent's post with a listener that stores the outcome in the PUSH_ENABLE_RECEIVER flag of the
 * package-named shared preferences. That flag is set to true after a null or "TIMEOUT" reply and
 * to false after any other reply. When that failure happens with no connected network, a
 * ConnectionMonitorOnRemove receiver is registered for connectivity changes.
 */
package com.lge.push.manager;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that creates a post to server that informs client permission state
 */
public class PostChangePermission extends PushGenericPost {


    /**
     * JSON key under which buildPostData sends the permission state.
     */
    public static String RECEIVE_PUSH = "RECEIVE_PUSH_NOTIFICATION";


    @Override
    public void createAsyncPost() {
        super.createAsyncPost(new OnServerResponseListener() {

            @Override
            public void onServerResponse(String result) {
                Context context = PusherApplication.getInstance().getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();


                // Any other non-null reply, even an error text, counts as success and clears the
                // flag.
                if (result == null || result.equals("TIMEOUT")) {
                    editor.putBoolean("PUSH_ENABLE_RECEIVER", true);
                    editor.apply();
                    // Without a network, posts again once it is back.
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
                        context.registerReceiver(new ConnectionMonitorOnRemove(),
                                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                } else {
                    editor.putBoolean("PUSH_ENABLE_RECEIVER", false);
                    editor.apply();
                }

            }
        });

    }

    @Override
    public String getPostUrl() {
        // A missing config yields an empty URL rather than null.
        return PushController.getInstance().getConfig() != null ? PushController.getInstance().getConfig().getPushPermissionUrl() : "";
    }

    @Override
    public JSONObject buildPostData() throws JSONException {
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to false when the preference was never written, and is sent as the string
        // "true" or "false", not as a JSON boolean.
        Boolean isPermissionEnabled = sharedPreferences.getBoolean("enable_notifications_prefs_key", false);
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONObject postDic = new JSONObject();
        postDic.put("ANDROID_ID", deviceID);
        postDic.put(PostChangePermission.RECEIVE_PUSH, isPermissionEnabled.toString());

        return postDic;
    }

}
