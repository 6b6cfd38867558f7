/*
 * Reverse-geocodes a latitude and longitude into country, state and city on a new background
 * thread and posts the result as a Bundle to the caller's Handler. The three fields start empty.
 * They are filled only when the network is available and the Geocoder returns at least one
 * address. The finally block sends the message on every exit path, so the handler hears back even
 * when the lookup failed, in that case with empty strings.
 */
package com.lge.advertisementwidget.core.gcm.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lge.gcm.client.network.NetworkUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * This class is used to get the address from Latitude and Longitude of a location.
 */
public class LocationAddress {
    private static final String TAG = LocationAddress.class.getSimpleName();

    public static final String KEY_COUNTRY = "COUNTRY";
    public static final String KEY_CITY = "CITY";
    public static final String KEY_STATE = "STATE";

    /**
     * Gets {@code country, state, city} from latitude and longitude
     *
     * @param latitude  latitude of the location
     * @param longitude longitude of the location
     */
    public static void getAddressFromLocation(final double latitude, final double longitude,
                                              final Context context, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "==>Locale.getDefault():" + Locale.getDefault());
                // Locale.ENGLISH makes the returned names English whatever the device locale
                // logged above is.
                Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
                String city = "";
                String state = "";
                String country = "";

                try {
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        // getFromLocation blocks on network I/O, which is why it runs off the
                        // caller's thread; only the single best match is requested.
                        List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                        if (addressList != null && addressList.size() > 0) {
                            Address address = addressList.get(0);
                            // getLocality and getCountryName may return null, which the receiver's
                            // getString with a default reads back as an empty string.
                            city = address.getLocality();
                            state = address.getAdminArea();
                            if (state != null) {
                                // Strips the leading label, so "State of Bahia" becomes "Bahia"; a
                                // null admin area becomes an empty string instead.
                                if (state.startsWith("State of")) {
                                    state = state.replace("State of ", "").trim();
                                }
                            } else {
                                state = "";
                            }
                            country = address.getCountryName();

                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Unable connect to Geocoder", e);
                    e.printStackTrace();
                } finally {
                    // Message.obtain takes a pooled message; setTarget followed by sendToTarget
                    // queues it on the handler's looper thread, where handleMessage runs.
                    Message message = Message.obtain();
                    message.setTarget(handler);
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_CITY, city);
                    bundle.putString(KEY_COUNTRY, country);
                    bundle.putString(KEY_STATE, state);
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }

        };
        thread.start();
    }
}
