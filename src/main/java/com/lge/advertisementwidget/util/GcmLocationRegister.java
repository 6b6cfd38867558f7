/*
 * Registers the device with GCM after trying to attach its country, state and city to the
 * registration config. register stores the force flag and the config, then starts an asynchronous
 * lookup in AppLocationService; both listener callbacks end in sendRegister, so registration
 * happens whether or not a location is found.
 */
package com.lge.advertisementwidget.util;

import android.content.Context;
import android.util.Log;

import com.lge.advertisementwidget.core.gcm.AppPushConfig;
import com.lge.advertisementwidget.core.gcm.WidgetConfig;
import com.lge.advertisementwidget.util.location.AppLocationService;
import com.lge.advertisementwidget.util.location.DeviceLocation;
import com.lge.gcm.client.core.GCMConfig;
import com.lge.gcm.client.core.GCMRegister;

public class GcmLocationRegister implements AppLocationService.LocationDiscoverListener {

    private Context mContext;
    private AppLocationService mAppLocationService;
    private GCMConfig mGcmConfiguration;
    private boolean mForceRegister;

    /**
     * Get the locale (country, city and state), then register on Google Cloud Messaging
     */
    public GcmLocationRegister(Context context) {
        mContext = context;
        mAppLocationService = new AppLocationService(mContext, this);
    }

    public void register(boolean forceRegister, GCMConfig appPushGCMConfig) {
        Log.e("<<GREat>>", "GcmLocationRegister - register");
        // These fields are read later by the callbacks, so they are set before the lookup starts;
        // a second register call before the first lookup completes overwrites them.
        mForceRegister = forceRegister;
        mGcmConfiguration = appPushGCMConfig;
        mAppLocationService.getLocation();
    }

    private void sendRegister()
    {
        Log.e("<<GREat>>", "GcmLocationRegister - sendRegister");
        GCMRegister gcmRegister = new GCMRegister(mContext);
        gcmRegister.registerClient(mGcmConfiguration, mForceRegister);
    }


    @Override
    public void onLocationDiscover(DeviceLocation deviceLocation) {
        // Only WidgetConfig and AppPushConfig can carry a location; any other GCMConfig is
        // registered without one.
        if (mGcmConfiguration instanceof  WidgetConfig) {
            ((WidgetConfig)mGcmConfiguration).setDeviceLocation(deviceLocation);
        }
        else if (mGcmConfiguration instanceof  AppPushConfig){
            ((AppPushConfig)mGcmConfiguration).setDeviceLocation(deviceLocation);
        }
        sendRegister();
    }


    @Override
    public void onLocationFail() {
        // Failure still registers, just without location data.
        sendRegister();
    }
}
