/*
 * Shared string keys for preferences, widget intent actions and extras, plus a marker for an
 * unknown country.
 */
package com.lge.advertisementwidget.util;

public interface Constants {
    String VERSION_CODE_KEY = "version_code_key";
    String SDK_VERSION_KEY = "sdk_version_key";
    String IMEI_HAS_SENT_KEY = "imei_has_sent";
    String LOCATION_HAS_SENT_KEY = "location_has_sent";
    String REGISTRATION_LOCALE_KEY = "REGISTRATION_LOCALE";
    String REGISTRATION_IMEI_KEY = "REGISTRATION_IMEI";

    String STATE_GPS = "widget_state_gps";
    String COUNTRY_GPS = "widget_country_gps";
    String CITY_GPS = "widget_city_gps";
    String PACKAGE_HASH = "package_hash";
    String NEW_NOTIFICATION_KEY = "new_notification_key";

    /**
     * EnablerTask reads this preference flag to decide whether to post the banner-receiver change.
     */
    String ENABLE_RECEIVER_BANNER = "ENABLE_RECEIVER_BANNER";

    /**
     * Names of widget actions and extras, for next, previous, pause and settings, and the widget
     * id.
     */
    String WIDGET_ACTION = "WIDGET_ACTION";
    String SHOW_NEXT_ACTION = "SHOW_NEXT";
    String SHOW_PREVIOUS_ACTION = "SHOW_PREVIOUS";
    String PAUSE_ACTION = "PAUSE";
    String SETTINGS_ACTION = "SETTINGS_ACTION";
    String WIDGET_ID = "WIDGET_ID";
    /**
     * Three-letter placeholder for when no country can be determined.
     */
    String UNKNOWN_COUNTRY_CODE = "UNK";
}
