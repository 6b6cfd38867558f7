/*
 * Collects user profile and device details for the push client. Profile fields are stored
 * encrypted in the app's shared preferences with Utils.encrypt and read back with Utils.decrypt.
 * Device details come from system services: IMEI, Android ID, model, SIM carriers, and a country
 * code that falls back from the SIM to the geocoded last location and then to the configured
 * locale. Every helper reaches the context through PusherApplication.getInstance, so that instance
 * must exist before any call. Setters are instance methods, while getters are static.
 */
package com.lge.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lge.gcm.client.network.NetworkUtil;
import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UserInformation {

    /**
     * Preference keys for the encrypted profile fields; the remaining constants name the other
     * user properties.
     */
    public static final String NAME_PROPERTY = "NAME";
    public static final String EMAIL_PROPERTY = "EMAIL";
    public static final String BIRTH_DATE_PROPERTY = "BIRTH_DATE";
    public static final String GENDER_PROPERTY = "GENDER";
    public static final String COUNTRY_PROPERTY = "COUNTRY";
    public static final String STATE_PROPERTY = "STATE";
    public static final String CITY_PROPERTY = "CITY";
    public static final String LOCALE_PROPERTY = "LOCALE";
    public static final String IMEI_PROPERTY = "IMEI";
    public static final String DEVICE_PROPERTY = "DEVICE";
    public static final String APP_NAME_PROPERTY = "APP_NAME";
    public static final String CARRIERS_PROPERTY = "CARRIERS";
    public static final String ANDROID_ID_PROPERTY = "ANDROID_ID";
    public static final String IP_SERVER = "ipServer";
    public static final String TEST_MODE = "TEST_MODE";

    private static final String LOG_TAG = "USER_INFORMATION";

    /**
     * Created on the first getPreferences call and then shared by every getter and setter.
     */
    private static SharedPreferences sPrefs = null;

    public static SharedPreferences getPreferences() {
        if (sPrefs == null) {
            sPrefs = UserInformation.getApplicationContext().getSharedPreferences(PusherApplication.PREFS_NAME, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }


    /**
     * Overwrites each profile field with the encryption of an empty string rather than removing
     * the key; locale and device values are not affected.
     */
    public void clean() {
        setName("");
        setEmail("");
        setBirthDate("");
        setGender("");
        setCountry("");
        setState("");
        setCity("");
    }

    public static String getTestMode() {
        // Returns "false" when no config has been loaded yet; otherwise it returns the config's
        // test flag as "true" or "false".
        return (PushController.getInstance().getConfig() == null) ? "false" :
                String.valueOf(PushController.getInstance().getConfig().isTestMode());
    }

    public static String getName() {
        return Utils.decrypt(getPreferences().getString(NAME_PROPERTY, ""));
    }

    public void setName(String name) {
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putString(NAME_PROPERTY, Utils.encrypt(name));
        // commit writes synchronously, so a getter called right after a setter sees the new value;
        // each setter below follows the same pattern.
        prefs.commit();
    }

    public static String getEmail() {
        return Utils.decrypt(getPreferences().getString(EMAIL_PROPERTY, ""));
    }

    public void setEmail(String email) {
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putString(EMAIL_PROPERTY, Utils.encrypt(email));
        prefs.commit();
    }

    public static String getBirthDate() {
        return Utils.decrypt(getPreferences().getString(BIRTH_DATE_PROPERTY, ""));
    }

    public void setBirthDate(String birthDate) {
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putString(BIRTH_DATE_PROPERTY, Utils.encrypt(birthDate));
        prefs.commit();
    }

    public static String getGender() {
        return Utils.decrypt(getPreferences().getString(GENDER_PROPERTY, ""));
    }

    public void setGender(String gender) {
        SharedPreferences.Editor prefs = getPreferences().edit();
        // Stored in upper case, so "m" and "M" read back the same; gender must not be null.
        prefs.putString(GENDER_PROPERTY, Utils.encrypt(gender.toUpperCase()));
        prefs.commit();
    }

    public static String getCountry() {
        return Utils.decrypt(getPreferences().getString(COUNTRY_PROPERTY, ""));
    }

    public void setCountry(String country) {
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putString(COUNTRY_PROPERTY, Utils.encrypt(country));
        prefs.commit();
    }

    public static String getState() {
        return Utils.decrypt(getPreferences().getString(STATE_PROPERTY, ""));
    }

    public void setState(String state) {
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putString(STATE_PROPERTY, Utils.encrypt(state));
        prefs.commit();
    }

    public static String getCity() {
        return Utils.decrypt(getPreferences().getString(CITY_PROPERTY, ""));
    }

    public void setCity(String city) {
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putString(CITY_PROPERTY, Utils.encrypt(city));
        prefs.commit();
    }

    public static String getUserImei() {
        TelephonyManager mngr =
                (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Reading the device id needs READ_PHONE_STATE, one of the two permissions
        // PermissionsUtils asks for.
        Log.i("USER_INFORMATION", ">> IMEI: " + mngr.getDeviceId());

        return mngr.getDeviceId();
    }

    /**
     * Comes from the application singleton, so it works outside any activity.
     */
    private static Context getApplicationContext() {
        return PusherApplication.getInstance().getApplicationContext();
    }

    /**
     * Tries three sources in order, each used only when the one before gave an empty string: SIM
     * country ISO, geocoded last location, then the country of the configured locale. The result
     * is upper-cased, so a SIM ISO of "us" returns "US".
     */
    public static String getUserLocale() {
        String locale = getLocaleFromSimCard();
        if (locale.isEmpty()) {
            locale = getLocaleByLastLocation();
            if (locale.isEmpty()) {
                locale = getApplicationContext().getResources().getConfiguration().locale.getCountry();
            }
        }
        Log.i("USER_INFORMATION", ">> LOCALE: " + locale);
        return locale.toUpperCase();
    }

    private static String getLocaleFromSimCard() {
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    /**
     * Returns an empty string unless a last location exists, a network is available and geocoding
     * finds an address. An IOException from the geocoder is printed and also gives an empty
     * string.
     */
    private static String getLocaleByLastLocation() {
        String locale = "";
        try {
            Location location = getLastKnownLocation();
            if (location != null) {
                Geocoder geo = new Geocoder(getApplicationContext(), Locale.getDefault());
                if (geo != null) {
                    Double lat = location.getLatitude();
                    Double lng = location.getLongitude();
                    boolean hasInternet = NetworkUtil.isNetworkAvailable(getApplicationContext());
                    if (hasInternet) {
                        // Asks for at most one address and uses the country code of the first.
                        List<Address> address = geo.getFromLocation(lat, lng, 1);
                        if (address != null && address.size() > 0) {
                            locale = address.get(0).getCountryCode();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return locale;
    }

    /**
     * Goes through the enabled providers that have a stored fix and keeps the one with the
     * smallest accuracy radius. Returns null when none has a fix.
     */
    private static Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager)
                getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A smaller accuracy value means a tighter fix, so a 20 m reading replaces a 100 m
            // one.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    public static String getAndroidId() {
        // Read fresh from secure settings on each call, with no caching.
        return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Reads carrier names for several SIM slots through reflection. The slot argument is passed as
     * long from Lollipop on and as int before. If no names are found, the default SIM operator
     * name is added, so the set has at least one entry.
     */
    public static Set<String> getCarrierNames() {
        Set<String> carrierNames;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            carrierNames = getPhoneCarriers(long.class);
        } else {
            carrierNames = getPhoneCarriers(int.class);
        }

        if (carrierNames.isEmpty()) {
            TelephonyManager telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            carrierNames.add(telephonyManager.getSimOperatorName());
        }

        return carrierNames;
    }

    /**
     * Queries slots 0 to 3. Empty names are skipped, and duplicates collapse in the set, so two
     * SIMs on the same carrier give one entry. Reflection failures are logged and return whatever
     * was gathered up to that point.
     */
    private static Set<String> getPhoneCarriers(Class parameterClass) {
        Set<String> carrierNames = new HashSet<>();
        try {
            Object simController = getSimController();
            Method getCarrier = getCarrierMethod(simController.getClass(), parameterClass);
            for (int i = 0; i < 4; i++) {
                Object[] obParameter = new Object[1];
                // The boxed Integer is unwrapped and widened by Method.invoke, so it also fits a
                // long parameter.
                obParameter[0] = i;
                String carrierName = (String) getCarrier.invoke(simController, obParameter);
                if (!carrierName.isEmpty()) {
                    carrierNames.add(carrierName);
                }
            }
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            Log.e(UserInformation.class.getSimpleName(), e.toString());
        }

        return carrierNames;
    }

    /**
     * Looks up getSimOperatorName with one parameter of the given type and falls back to
     * getSimOperatorNameGemini. If neither exists, NoSuchMethodException reaches getPhoneCarriers,
     * which logs it.
     */
    private static Method getCarrierMethod(Class simClass, Class parameterType) throws NoSuchMethodException {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = parameterType;
        Method getSimOperatorName;
        try {
            getSimOperatorName = simClass.getMethod("getSimOperatorName", parameters);
        } catch (NoSuchMethodException e) {
            getSimOperatorName = simClass.getMethod("getSimOperatorNameGemini", parameters);
        }
        return getSimOperatorName;
    }

    /**
     * Uses MSimTelephonyManager.getDefault through reflection when that class exists; any failure
     * falls back to the regular telephony service.
     */
    private static Object getSimController() {
        Object simController;

        try {
            Class simClass = Class.forName("android.telephony.MSimTelephonyManager");
            Method getDefaultMethod = simClass.getMethod("getDefault");
            // The class is passed as the receiver, which Method.invoke ignores for a static
            // method.
            simController = getDefaultMethod.invoke(simClass);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            simController = getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }

        return simController;
    }
}
