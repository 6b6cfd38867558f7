/*
 * Sends push-related analytics events to Flurry, tagged with the message id, title and text, the
 * user locale and the app version. The four public methods differ only in the event name they hand
 * to logEvent. logEvent checks an opt-out flag, builds the agent from a stored key and wraps each
 * event in its own session.
 */
package com.lge.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushConfig;
import com.lge.push.model.Message;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtils {

    private static String TAG = "<FlurryUtils>";

    public static void logPushReceive(Context ctx, Message message) {
        logEvent(ctx, message, PushConstants.FLURRY_PUSH_RECEIVED);
    }

    public static void logPushDownload(Context ctx, Message message) {
        logEvent(ctx, message, PushConstants.FLURRY_PUSH_DOWNLOAD);
    }

    public static void logPushClick(Context ctx, Message message) {
        logEvent(ctx, message, PushConstants.FLURRY_PUSH_CLICKED);
    }

    public static void logMessageClick(Context ctx, Message message) {
        logEvent(ctx, message, PushConstants.FLURRY_MESSAGE_CLICKED);
    }

    /**
     * The message fields are read without a null check, so message must not be null.
     */
    private static void logEvent(Context ctx, Message message, String eventId) {
        Log.d(TAG, "LOG Event > " + eventId);
        SharedPreferences prefs = ctx.getSharedPreferences(PusherApplication.PREFS_NAME, Context.MODE_PRIVATE);
        // Logging stays on unless FLURRY_ENABLED has been stored as false.
        if (prefs.getBoolean("FLURRY_ENABLED", true)) {
            initFlurry(ctx);
            FlurryAgent.onStartSession(ctx);
            Map<String, String> messageParams = new HashMap<String, String>();
            messageParams.put(PushConstants.FLURRY_PUSH_ID, Integer.toString(message.getId()));
            messageParams.put(PushConstants.FLURRY_PUSH_TITLE, message.getTitle());
            messageParams.put(PushConstants.FLURRY_PUSH_TEXT, message.getDescription());
            // The locale comes from UserInformation's SIM, location and configuration fallback
            // chain, so logging can trigger a geocoding lookup.
            messageParams.put(PushConstants.FLURRY_LANGUAGE, UserInformation.getUserLocale());
            messageParams.put(PushConstants.FLURRY_APP_VERSION, String.valueOf(PushConfig.getVersionCode()));

            // The event is logged as timed and ended at once, then the session is closed, so each
            // call stands alone and leaves no session open.
            FlurryAgent.logEvent(eventId, messageParams, true);
            FlurryAgent.endTimedEvent(eventId);
            FlurryAgent.onEndSession(ctx);

            Log.d(TAG, "Event " + eventId + " sent");
        }
    }

    /**
     * Builds the agent again on every logged event, using the key stored under
     * FLURRY_API_KEY_PREF.
     */
    private static void initFlurry(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PusherApplication.PREFS_NAME, Context.MODE_PRIVATE);
        String flurryKey = prefs.getString(PushConstants.FLURRY_API_KEY_PREF, "");
        // When no key is stored, the default empty string skips the build, and the session and
        // event calls after it still run.
        if (!flurryKey.equals("")) {
            new FlurryAgent.Builder().withLogEnabled(true).build(ctx, flurryKey);
        }
    }
}
