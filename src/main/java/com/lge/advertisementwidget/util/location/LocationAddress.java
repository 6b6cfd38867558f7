/*
 * Converts a latitude and longitude into city, state and country names with the platform Geocoder
 * using English, on a new background thread, and posts the three strings in a Bundle to the given
 * Handler under KEY_CITY, KEY_STATE and KEY_COUNTRY. Each one stays null when the lookup fails or
 * finds nothing.
 */
package com.lge.advertisementwidget.util.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 *
 * Obtains the address from the user latitude and longitude
 *
 */
public class LocationAddress {

    public static final String KEY_COUNTRY = "COUNTRY";
    public static final String KEY_STATE = "STATE";
    public static final String KEY_CITY = "CITY";

    private static final String TAG = "LocationAddress";

    /**
     * Returns at once after starting a new thread; the result reaches callers only through the
     * handler.
     */
    public static void getAddressFromLocation(final double latitude, final double longitude,
                                              final Context context, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.d("", "==>Locale.getDefault():" + Locale.getDefault());
                // Locale.ENGLISH makes the names come back in English whatever the device locale
                // is, which the "State of " removal below relies on.
                Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
                String state = null;
                String country = null;
                String city = null;
                try {
                    // Asks for at most one address; a null or empty list leaves all three values
                    // null.
                    List<Address> addressList = geocoder.getFromLocation(
                            latitude, longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);

                        city = address.getLocality();
                        // If getLocality returns null, string concatenation makes the prefix "null
                        // - ".
                        String cityPrefix = city + " - ";

                        // The state follows "<city> - " in one of the address lines
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            String addressLine = address.getAddressLine(i);

                            if (addressLine.contains(cityPrefix)) {
                                // Takes the text after the first "<city> - " in the line. For
                                // example, city "Springfield" and line "Main St, Springfield -
                                // State of Ohio" split into "Main St, " and "State of Ohio", and
                                // removing "State of " leaves "Ohio". Pattern.quote keeps regex
                                // characters in the city name literal, and limit -1 makes a line
                                // that ends in the prefix yield "".
                                state = addressLine.split(Pattern.quote(address.getLocality() + " - "), -1)[1].replace("State of ", "");
                                break;
                            }
                        }



                        country = address.getCountryName();
                        Log.d("", "==>city:" + city);
                        Log.d("", "==>state:" + state);
                        Log.d("", "==>country:" + country);

                    }
                } catch (IOException e) {
                    Log.e(TAG, "Unable connect to Geocoder", e);
                } finally {
                    // The result is always delivered to the handler, even on failure
                    Message message = Message.obtain();
                    // Setting the target lets sendToTarget deliver the message on the handler's
                    // thread.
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
