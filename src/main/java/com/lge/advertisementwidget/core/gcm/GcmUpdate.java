/*
 * Sends a JSON object of changed device fields to the server, first adding the country, state and
 * city from AppLocationService when asked to. update stores the object in mUpdate and then either
 * calls send directly or starts a location lookup whose callback, onLocationDiscover or
 * onLocationFail, calls send. All three paths share mUpdate, so update must run before either
 * callback fires. send reports the outcome only through the two abstract methods the subclass
 * implements, and an empty object fails without contacting the server.
 */
package com.lge.advertisementwidget.core.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.post.UpdateInformationPost;
import com.lge.advertisementwidget.util.Utils;
import com.lge.advertisementwidget.util.location.AppLocationService;
import com.lge.advertisementwidget.util.location.DeviceLocation;
import com.lge.push.manager.PushGenericPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends changes of the device's record (IMEI, locale, location, SIM carriers) to the widget
 * server's device/update, with the device's country, state and city when asked to, and tells the
 * caller whether the server took them.
 */
public abstract class GcmUpdate implements AppLocationService.LocationDiscoverListener {

    private static final String TAG = "GcmUpdate";

    /**
     * Set by update and read by the location callbacks and by send; the location fields are put
     * into this same object, so the caller's JSONObject is changed too.
     */
    private JSONObject mUpdate;

    public abstract void onUpdateSuccessful();

    public abstract void onUpdateFailed();

    /**
     * Sends the changes in update; withLocation looks the device's location up first and adds it.
     */
    public void update(JSONObject update, boolean withLocation) {
        mUpdate = update;
        if (withLocation) {
            new AppLocationService(WidgetApplication.getInstance().getApplicationContext(), this).getLocation();
        } else {
            send();
        }
    }

    public void updateLocation() {
        update(new JSONObject(), true);
    }

    /**
     * True when the GPS provider or the network provider is switched on; either one alone is
     * enough.
     */
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) WidgetApplication.getInstance()
                .getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onLocationDiscover(DeviceLocation deviceLocation) {
        // An empty country means the lookup gave nothing usable: no fields are added and the saved
        // widget_*_gps values are kept, but the update is still sent.
        if (!deviceLocation.getCountry().isEmpty()) {
            try {
                mUpdate.put(WidgetConfig.COUNTRY, deviceLocation.getCountry());
                mUpdate.put(WidgetConfig.STATE, deviceLocation.getState());
                mUpdate.put(WidgetConfig.CITY, deviceLocation.getCity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = Utils.getPreferences().edit();
            editor.putString("widget_country_gps", deviceLocation.getCountry());
            editor.putString("widget_state_gps", deviceLocation.getState());
            editor.putString("widget_city_gps", deviceLocation.getCity());
            editor.apply();
        }
        send();
    }

    @Override
    public void onLocationFail() {
        send();
    }

    private void send() {
        // updateLocation starts from an empty object, so when its location lookup fails or finds
        // no country it ends here and reports failure without a request.
        if (mUpdate.length() == 0) {
            Log.d(TAG, "nothing to update");
            onUpdateFailed();
            return;
        }
        new UpdateInformationPost().createAsyncPost(mUpdate, new PushGenericPost.OnServerResponseListener() {
            @Override
            public void onServerResponse(String result) {
                // Only a null result or the literal "TIMEOUT" counts as failure; any other
                // response body, whatever it says, is reported as success.
                if (result != null && !result.equals("TIMEOUT")) {
                    onUpdateSuccessful();
                } else {
                    onUpdateFailed();
                }
            }
        });
    }
}
