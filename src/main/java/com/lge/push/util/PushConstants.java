/*
 * Shared string keys: message field names, preference keys, and the Flurry event and parameter
 * names that FlurryUtils sends.
 */
package com.lge.push.util;

public interface PushConstants {

    String MESSAGE_ID = "MESSAGE_ID";
    String MESSAGE_TITLE = "TITLE";
    String MESSAGE_DESCRIPTION = "DESCRIPTION";
    String MESSAGE_HASH = "MESSAGE_HASH";
    String MESSAGE_URL = "URL";

    String OPEN_PUSH = "open_pusher";

    /**
     * Preference key holding the Flurry API key that FlurryUtils.initFlurry reads.
     */
    String FLURRY_API_KEY_PREF = "flurry_api_key";
    /**
     * Event names passed by FlurryUtils' four public log methods.
     */
    String FLURRY_PUSH_RECEIVED = "push notification received";
    String FLURRY_PUSH_DOWNLOAD = "push notification downloaded";
    String FLURRY_PUSH_CLICKED = "push notification clicked";
    String FLURRY_MESSAGE_CLICKED = "message click";

    /**
     * Parameter names attached to every Flurry event.
     */
    String FLURRY_PUSH_ID = "push id";
    String FLURRY_PUSH_TITLE = "push title";
    String FLURRY_PUSH_TEXT = "push text";
    String FLURRY_LANGUAGE = "language";
    String FLURRY_APP_VERSION = "app version";

    String NOTIFY = "NOTIFY";
    String ENCRYPT_KEY = "ENCRYPT";

    String WIFI_UPDATE_PREFS_KEY = "wifi_update_prefs_key";
    String ENABLE_NOTIFICATIONS_PREFS_KEY = "enable_notifications_prefs_key";
    String LAST_ENABLE_NOTIFICATIONS_PREFS_KEY = "last_enable_notifications_prefs_key";

    /**
     * Flag read by PushRegisterService; while it is true, a permission-change post waits for a
     * network connection.
     */
    String PUSH_ENABLE_RECEIVER = "PUSH_ENABLE_RECEIVER";
}
