/*
 * Supplies the widget's registration settings to the GCM client library: server URL, project
 * number, TLS objects and the JSON payload posted at registration. The constructor picks HTTP or
 * HTTPS from the base URL's scheme. getJsonPayLoad gathers device data and falls back to the
 * stored locale and IMEI when a permission is missing. It also saves what it sends into shared
 * preferences. setDeviceLocation must run before getJsonPayLoad for country, state and city to be
 * included, and it sets the "location_has_sent" flag that GcmUtils.checkUpdate reads.
 */
package com.lge.advertisementwidget.core.gcm;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lge.advertisementwidget.activities.fragments.WidgetConfigFragment;
import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.util.location.DeviceLocation;
import com.lge.advertisementwidget.core.post.BannerReceiverPost;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.advertisementwidget.util.Utils;
import com.lge.gcm.client.core.GCMConfig;
import com.lge.push.application.PusherApplication;
import com.lge.push.util.PermissionsUtils;
import com.lge.push.util.SSLUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfig extends GCMConfig {

    /**
     * JSON keys used both in the registration payload here and in the update requests built by
     * GcmUtils.
     */
    public static final String REG = "REG";
    public static final String LOCALE = "LOCALE";
    public static final String DEVICE = "DEVICE";
    public static final String CARRIERS = "CARRIERS";
    public static final String TEST_MODE = "TEST_MODE";
    public static final String ANDROID_ID = "ANDROID_ID";
    public static final String IMEI = "IMEI";
    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String SDK_VERSION = "SDK_VERSION";

    public static final String COUNTRY = "COUNTRY";
    public static final String STATE = "STATE";
    public static final String CITY = "CITY";

    public static final String PROJECT_ID = "YOUR_WIDGET_GCM_PROJECT_NUMBER";

    /**
     * Set only by setDeviceLocation; while null, the payload leaves out COUNTRY, STATE and CITY.
     */
    private DeviceLocation mDeviceLocation;
    private Context mContext;
    private SharedPreferences mPrefs;

    public WidgetConfig() {
        super();
        // A BASE_URL beginning with "https:" selects HTTPS; any other value selects HTTP.
        if (WidgetApplication.BASE_URL.startsWith("https:")) {
            configureHttpClient(HTTPS);
        } else {
            configureHttpClient(HTTP);
        }
        mContext = WidgetApplication.getInstance().getApplicationContext();
        mPrefs = Utils.getPreferences();
    }

    @Override
    public JSONObject getJsonPayLoad(Context context) {
        JSONObject jsonPayload = new JSONObject();
        String locale, imei;

        boolean isFineLocationAccepted = PermissionsUtils.isPermissionAccepted(
                context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isReadPhoneStateAccepted = PermissionsUtils.isPermissionAccepted(
                context, Manifest.permission.READ_PHONE_STATE);

        SharedPreferences.Editor editor = mPrefs.edit();

        // With the permission, the current locale replaces the stored one; without it, the last
        // stored locale is sent again, or "UNK" if none was stored.
        if (isFineLocationAccepted) {
            locale = UserInformation.getUserLocale();
            editor.putString("REGISTRATION_LOCALE", locale);
        } else {
            locale = mPrefs.getString("REGISTRATION_LOCALE", "UNK");
        }
        if (isReadPhoneStateAccepted) {
            imei = UserInformation.getUserImei();
            editor.putString("REGISTRATION_IMEI", imei);
        } else {
            // Without READ_PHONE_STATE the last stored IMEI is sent, or an empty string if none
            // was ever read.
            imei = mPrefs.getString("REGISTRATION_IMEI", "");
        }

        int version_code = UserInformation.getVersionCode();
        editor.putInt("version_code_key", version_code);

        int sdk_version = UserInformation.getSdkVersion();
        editor.putInt("sdk_version_key", sdk_version);

        try {
            jsonPayload.accumulate(LOCALE, locale);
            jsonPayload.accumulate(DEVICE, UserInformation.getDeviceName());
            jsonPayload.accumulate(CARRIERS, UserInformation.getCarrierNames());
            jsonPayload.accumulate(ANDROID_ID, UserInformation.getAndroidId());
            jsonPayload.accumulate(TEST_MODE, UserInformation.getTestMode());
            jsonPayload.accumulate(IMEI, imei);
            jsonPayload.accumulate(VERSION_CODE, version_code);
            jsonPayload.accumulate(SDK_VERSION, sdk_version);
            jsonPayload.accumulate(REG, "1");
            // The banner preference goes out as the string "true" or "false" and defaults to true.
            jsonPayload.accumulate(BannerReceiverPost.RECEIVE_BANNER, String.valueOf(mPrefs.getBoolean(
                    "BANNER_ENABLED", true)));

            if (mDeviceLocation != null) {
                jsonPayload.accumulate(COUNTRY, mDeviceLocation.getCountry());
                jsonPayload.accumulate(STATE, mDeviceLocation.getState());
                jsonPayload.accumulate(CITY, mDeviceLocation.getCity());

                editor.putString("widget_country_gps", mDeviceLocation.getCountry());
                editor.putString("widget_state_gps", mDeviceLocation.getState());
                editor.putString("widget_city_gps", mDeviceLocation.getCity());
            }

            boolean registeredImei = mPrefs.getBoolean("imei_has_sent", false);

            // Marks the IMEI as sent only when it was freshly read under the permission; a stored
            // fallback IMEI does not set the flag.
            if (!registeredImei && isReadPhoneStateAccepted) {
                editor.putBoolean("imei_has_sent", true);
            }

            editor.putString(WidgetConfigFragment.WIDGET_JSON_PAYLOAD, jsonPayload.toString());
            editor.putString(CARRIERS, UserInformation.getCarrierNames().toString());

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Save the local data sent to server
        editor.apply();

        Log.d("<<WidgetConfig>>", "getJsonPayLoad, json:" + jsonPayload.toString());

        return jsonPayload;
    }

    @Override
    public String getUrlServer() {
        return WidgetApplication.BASE_URL + "/device/register";
    }

    @Override
    public String getProjectNumber() {
        return PROJECT_ID;
    }

    /**
     * A location is kept only when location is not yet marked sent and its country is non-empty,
     * and the flag is set to true right here, before any request. An empty country sets the flag
     * false and leaves mDeviceLocation as it was. Already sent, or a null location, clears
     * mDeviceLocation and resets the flag to false. Example: flag true plus a new location gives a
     * null mDeviceLocation and a false flag.
     */
    public void setDeviceLocation(DeviceLocation deviceLocation) {
        boolean registeredLocation = mPrefs.getBoolean("location_has_sent", false);
        SharedPreferences.Editor editor = mPrefs.edit();

        if (!registeredLocation && deviceLocation != null) {
            if (!deviceLocation.getCountry().isEmpty()) {
                mDeviceLocation = deviceLocation;
                editor.putBoolean("location_has_sent", true);
            } else {
                editor.putBoolean("location_has_sent", false);
            }
        } else {
            editor.putBoolean("location_has_sent", false);
            mDeviceLocation = null;
        }

        editor.commit();
    }

    @Override
    protected HostnameVerifier getHostVerifier() {
        return SSLUtils.getInstance().getHostnameVerifier();
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        // Stays null when SSL setup throws any of the caught exceptions, so null is returned after
        // the stack trace is printed.
        SSLSocketFactory sslSocketFactory = null;
        try {
            sslSocketFactory = SSLUtils.getInstance().getSSLSocketFactory(mContext);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException |
                IOException | KeyManagementException e) {
            e.printStackTrace();
        }
        return sslSocketFactory;
    }

    /**
     * Reads versionCode from the package manager using PusherApplication's context; returns -1
     * when the package cannot be found.
     */
    public static int getVersionCode(){
        Context context;
        int versionCode = -1;
        try {
            context = PusherApplication.getInstance().getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

}
