/*
 * Collects device and user details from the platform: model, Android ID, IMEI, SIM carrier names,
 * country code, screen density bucket, version code and SDK level. Each platform lookup goes
 * through the WidgetApplication context. Carrier names are read by reflection. getSimController
 * prefers a multi-SIM telephony manager and falls back to the standard one, getCarrierMethod finds
 * an operator-name method that takes a slot, and slots 0 to 3 are queried. The country code falls
 * back from the SIM country to geocoding the most accurate last known location, then to the
 * configuration locale.
 */
package com.lge.advertisementwidget.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.gcm.client.network.NetworkUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UserInformation {

    private static final String LOG_TAG = "USER_INFORMATION";

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Returns the test-mode flag as the string true or false, not as a boolean.
     */
    public static String getTestMode() {
        String testModeVal = "false";
        if (WidgetApplication.isTestMode()) {
            testModeVal = "true";
        }
        return testModeVal;
    }

    public static String getAndroidId() {
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    public static Set<String> getCarrierNames() {
        Set<String> carriersName;
        // The slot parameter type is long from Lollipop on and int before it. It must match the
        // reflected method signature or the lookup fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            carriersName = getPhoneCarriers(long.class);
        } else {
            carriersName = getPhoneCarriers(int.class);
        }
        // If reflection failed or found only empty names, the standard SIM operator name is added
        // even when it is empty, so the returned set is never empty.
        if (carriersName.isEmpty()) {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            carriersName.add(tm.getSimOperatorName());
        }
        return carriersName;
    }

    public static String getUserImei() {
        TelephonyManager mngr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        Log.i(LOG_TAG, "");
        Log.i(LOG_TAG, ">> IMEI: " + mngr.getDeviceId());
        return mngr.getDeviceId();
    }

    /**
     * Only the reflective exceptions are caught. On one of them, the names collected before the
     * failure are returned, possibly none.
     */
    private static Set<String> getPhoneCarriers(Class parameterClass) {
        Set<String> carriersName = new HashSet<>();
        try {
            Object telephonyClass = getSimController();
            Method getCarrier = getCarrierMethod(telephonyClass.getClass(), parameterClass);

            // Four slots are always queried. Empty names are skipped, and the same carrier in two
            // slots is kept once by the set.
            int count = 4;
            for (int i = 0; i < count; i++) {
                Object[] obParameter = new Object[1];
                obParameter[0] = i;
                String carrier = (String) getCarrier.invoke(telephonyClass, obParameter);
                if (!carrier.isEmpty()) {
                    carriersName.add(carrier);
                }
            }
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            Log.e(UserInformation.class.getSimpleName(), e.getMessage());
        }
        return carriersName;
    }

    private static Method getCarrierMethod(Class mSimClass, Class parameterTypes) throws NoSuchMethodException {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = parameterTypes;

        Method method;
        try {
            // Tries the standard name and then the Gemini variant. If neither exists,
            // NoSuchMethodException reaches getPhoneCarriers, which catches it and returns an
            // empty set.
            method = mSimClass.getMethod("getSimOperatorName", parameters);
        } catch (NoSuchMethodException e) {
            method = mSimClass.getMethod("getSimOperatorNameGemini", parameters);
        }
        return method;
    }

    private static Object getSimController() {
        Object simController;
        try {
            Class mSimClass = Class.forName("android.telephony.MSimTelephonyManager");
            // getDefault is static, so the target passed to invoke is ignored.
            Method getDefaultMethod = mSimClass.getMethod("getDefault");
            simController = getDefaultMethod.invoke(mSimClass);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            // Any failure to load or call the multi-SIM manager falls back to the standard
            // telephony service, and the carrier method is then looked up on that object's class.
            simController = getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        return simController;
    }

    private static Context getApplicationContext() {
        WidgetApplication widgetApplication = WidgetApplication.getInstance();
        return widgetApplication.getApplicationContext();
    }

    /**
     * Each step is tried only when the previous one gave an empty string. For example, a SIM
     * country of br is returned as BR. If all three sources are empty, the result is an empty
     * string.
     */
    public static String getUserLocale() {
        String localeStr = getLocaleFromSimCard();
        if (localeStr.isEmpty()) {
            localeStr = getLocaleByLastLocation();
            if (localeStr.isEmpty()) {
                Configuration config = getApplicationContext().getResources().getConfiguration();
                localeStr = config.locale.getCountry();
            }
        }
        Log.i(LOG_TAG, ">> LOCALE: " + localeStr);
        return localeStr.toUpperCase();
    }

    public static String getDeviceDensity() {
        Resources res = getApplicationContext().getResources();
        float density = res.getDisplayMetrics().density;

        String deviceDencity;
        // Density maps to the nearest bucket at or below it. For example, 2.625 gives xhdpi, 1.5
        // gives hdpi, and 1.0 or 0.75 gives mdpi.
        if (density >= 4.0) {
            deviceDencity = "xxxhdpi";
        } else if (density >= 3.0) {
            deviceDencity = "xxhdpi";
        } else if (density >= 2.0) {
            deviceDencity = "xhdpi";
        } else if (density >= 1.5) {
            deviceDencity = "hdpi";
        } else {
            deviceDencity = "mdpi";
        }
        return deviceDencity;
    }

    private static String getLocaleFromSimCard() {
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    /**
     * Returns an empty string when there is no location, no network, no address, or when the
     * geocoder throws IOException.
     */
    private static String getLocaleByLastLocation() {
        String country = "";
        Location location = getLastKnownLocation();
        if (location != null) {
            try {
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                if (geocoder != null) {
                    Double latitude = location.getLatitude();
                    Double longitude = location.getLongitude();
                    // The reverse lookup is tried only with a network; offline, it skips straight
                    // to the empty result.
                    if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            country = addresses.get(0).getCountryCode();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return country;
    }

    /**
     * Only enabled providers are asked. Exceptions keep the best fix found so far, and null is
     * returned when no provider has one.
     */
    private static Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        try {
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                // Smaller accuracy means a tighter radius. For example, a GPS fix of 10 m beats a
                // network fix of 50 m.
                if (l != null && (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())) {
                    bestLocation = l;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return bestLocation;
    }

    public static int getVersionCode() {
        int code;
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 means the app's own package info could not be found.
            code = -1;
            e.printStackTrace();
        }
        return code;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
