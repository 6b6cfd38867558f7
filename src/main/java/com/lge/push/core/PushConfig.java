/*
 * Base configuration for the push client. Subclasses supply the server base URL, the SSL key file
 * details and the test mode, and this class builds every endpoint from that base, picks the HTTP
 * client mode at construction and builds the registration payload. getJsonPayLoad gathers device
 * and user data from UserInformation, leaving location and IMEI empty unless their permissions are
 * granted. Construction reads the application context through PusherApplication, so that must be
 * initialized first.
 */
package com.lge.push.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lge.gcm.client.core.GCMConfig;
import com.lge.push.application.PusherApplication;
import com.lge.push.util.PermissionsUtils;
import com.lge.push.util.UserInformation;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushConfig extends GCMConfig {
    protected Context mContext;

    public PushConfig(){
        super();

        // getBaseUrl is abstract and runs here inside the base constructor, before any subclass
        // field initializer, so an implementation must return a value that does not depend on its
        // own instance fields.
        String baseUrl = getBaseUrl();
        // HTTPS uses client mode 2, plain HTTP uses mode 1
        if (baseUrl.startsWith("https:")) {
            configureHttpClient(HTTPS);
        } else {
            configureHttpClient(HTTP);
        }

        mContext = PusherApplication.getInstance().getApplicationContext();
    }

    @Override
    public String getUrlServer() {
        SharedPreferences preferences = getSharedPreferences();
        Log.d("getUrlServer", "====>Constants.REGISTER_URL:" + getRegisterUrl());
        // A server address saved under "ipServer" in the package preferences overrides the built
        // register URL; without it the register URL is used.
        return preferences.getString("ipServer", getRegisterUrl());
    }

    @Override
    public JSONObject getJsonPayLoad(Context activity) {

        JSONObject json = new JSONObject();
        try {

            boolean isLocationAccepted = PermissionsUtils.isPermissionAccepted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            boolean isImeiAccepted = PermissionsUtils.isPermissionAccepted(activity, Manifest.permission.READ_PHONE_STATE);

            String UserLocale = "";
            // The permission gates only the value: without it the key is still sent, holding an
            // empty string.
            if (isLocationAccepted) UserLocale = UserInformation.getUserLocale();

            String UserImei = "";
            if (isImeiAccepted) UserImei = UserInformation.getUserImei();

            json.accumulate("APP_NAME", activity.getApplicationContext().getPackageName());
            json.accumulate("LOCALE", UserLocale);
            json.accumulate("IMEI", UserImei);

            json.accumulate("NAME", UserInformation.getName());
            json.accumulate("EMAIL", UserInformation.getEmail());
            json.accumulate("BIRTH_DATE", UserInformation.getBirthDate());
            json.accumulate("GENDER", UserInformation.getGender());
            json.accumulate("COUNTRY", UserInformation.getCountry());
            json.accumulate("STATE", UserInformation.getState());
            json.accumulate("CITY", UserInformation.getCity());
            json.accumulate("ANDROID_ID", UserInformation.getAndroidId());
            json.accumulate("DEVICE", UserInformation.getDeviceName());
            json.accumulate("CARRIERS", UserInformation.getCarrierNames());
            json.accumulate("TEST_MODE", UserInformation.getTestMode());

        } catch (JSONException e) {
            // A JSONException stops the filling, and the object built so far is returned.
            e.printStackTrace();
        }
        return json;
    }


    protected SharedPreferences getSharedPreferences() {
        Context context = PusherApplication.getInstance().getApplicationContext();
        // This is the same file that PusherApplication.PREFS_NAME names once initialize has run.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getAndroidId() {
        return UserInformation.getAndroidId();
    }

    public String getRegisterUrl() {
        return getBaseUrl() + "/pushserver/device/register";
    }

    public String getClickPushUrl() {
        return getBaseUrl() + "/pushclick/storage";
    }

    public String getPushPermissionUrl() {
        return getBaseUrl() + "/pushserver/device/change_push_permission";
    }

    public String getImagePushUrl() {
        // Unlike the other endpoints, this one ends with a slash.
        return getBaseUrl() + "/static/messages/";
    }

    public String getDeleteRegisterUrl() {
        return getBaseUrl() + "/pushserver/device/delete_register";
    }

    public String getFinishDownloadUrl() {
        return getBaseUrl() + "/loadbalance/downloadpackageconfirmation";
    }

    public String getRequestDownloadUrl() {
        return getBaseUrl() + "/loadbalance/downloadrequest";
    }

    public static int getVersionCode(){
        // Stays -1 when the package manager cannot find this package.
        int version = -1;
        PackageInfo pInfo;
        try {
            Context context = PusherApplication.getInstance().getApplicationContext();
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        return version;
    }
    abstract public String getSslKeyFileName();
    abstract public String getSslKeyFilePassword();
    abstract public String getBaseUrl();
    abstract public boolean isTestMode();
}
