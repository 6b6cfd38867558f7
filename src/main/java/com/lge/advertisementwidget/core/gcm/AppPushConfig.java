package com.lge.advertisementwidget.core.gcm;

import android.content.Context;

import com.lge.advertisementwidget.activities.fragments.PushConfigFragment;
import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.util.Utils;
import com.lge.advertisementwidget.util.location.DeviceLocation;
import com.lge.push.core.PushConfig;
import com.lge.push.util.UserInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push part's configuration inside the widget: the push server beside the widget server, the
 * push sender, and the device's location where the user's profile gives none.
 */
public class AppPushConfig extends PushConfig {

    public static final String PROJECT_ID = "PUSH_GCM_SENDER_ID";

    private static final String WIDGET_SERVER_PATH = "/widgetserver";

    private DeviceLocation mDeviceLocation;

    @Override
    public String getBaseUrl() {
        // A base ending in /widgetserver loses that suffix; any other base, including one ending
        // in "/widgetserver/", is used as it is.
        String baseUrl = WidgetApplication.BASE_URL;
        return baseUrl.endsWith(WIDGET_SERVER_PATH)
                ? baseUrl.substring(0, baseUrl.length() - WIDGET_SERVER_PATH.length()) : baseUrl;
    }

    @Override
    public String getProjectNumber() {
        return PROJECT_ID;
    }

    /**
     * No key store ships with the app: the servers are trusted through the platform's.
     */
    @Override
    public String getSslKeyFileName() {
        return null;
    }

    @Override
    public String getSslKeyFilePassword() {
        return null;
    }

    @Override
    public boolean isTestMode() {
        return WidgetApplication.isTestMode();
    }

    public void setDeviceLocation(DeviceLocation deviceLocation) {
        mDeviceLocation = deviceLocation;
    }

    /**
     * The push payload, with the found country, state and city in place of empty profile fields;
     * what was sent is kept for the developer info screen.
     */
    @Override
    public JSONObject getJsonPayLoad(Context context) {
        // PushConfig builds the payload; here only the country, state and city may change.
        JSONObject json = super.getJsonPayLoad(context);
        try {
            // Without a device location, the profile fields go out as PushConfig set them.
            if (mDeviceLocation != null) {
                // Each field is checked on its own, so a profile with only a city still gets the
                // found country and state.
                if (UserInformation.getCountry().isEmpty()) {
                    json.put(WidgetConfig.COUNTRY, mDeviceLocation.getCountry());
                }
                if (UserInformation.getState().isEmpty()) {
                    json.put(WidgetConfig.STATE, mDeviceLocation.getState());
                }
                if (UserInformation.getCity().isEmpty()) {
                    json.put(WidgetConfig.CITY, mDeviceLocation.getCity());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saved with apply, so the write finishes in the background; it happens even when filling
        // in the location failed.
        Utils.getPreferences().edit().putString(PushConfigFragment.PUSH_JSON_PAYLOAD, json.toString()).apply();
        return json;
    }
}
