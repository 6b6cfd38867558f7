/*
 * Registers this app with the push service and later sends the server any device data it has not
 * yet received. All of it reads and writes the one preferences store returned by
 * Utils.getPreferences(). registerToGCM moves registration onto an AsyncTask. The task registers
 * the widget config, and the app-push config as well when integration is on, but only once terms
 * are accepted. checkUpdate uses the "location_has_sent" and "imei_has_sent" flags to build a JSON
 * update, and the GcmUpdate callbacks write the outcome back into those flags.
 * updateSimCardInformation sends the carrier names and stores them on success.
 */
package com.lge.advertisementwidget.core.gcm;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.util.GcmLocationRegister;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.advertisementwidget.util.Utils;
import com.lge.gcm.client.core.GCMRegister;
import com.lge.push.util.PermissionsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmUtils {

    public static final String TAG = "<<" + GcmUtils.class.getSimpleName() + ">>";

    /**
     * True only when both the widget project and the app-push project report registered, so a
     * device registered with just one of them counts as unregistered.
     */
    public static boolean isRegistered() {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        GCMRegister register = new GCMRegister(context);
        return register.isRegistered(WidgetConfig.PROJECT_ID) && register.isRegistered
                (AppPushConfig.PROJECT_ID);
    }

    /**
     * forceRegister is passed unchanged to each GcmLocationRegister.register call; the preference
     * reads and registration run in doInBackground, off the calling thread.
     */
    public static void registerToGCM(boolean forceRegister) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The integration flag defaults to true, so when it has never been stored both
                // projects are registered.
                boolean integratedService = Utils.getPreferences().getBoolean(
                        "integration_prefs_key", true);
                register(forceRegister, integratedService);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

        };
        task.execute();

    }

    /**
     * Widget registration always comes first, and app-push registration follows only when
     * integratedService is true; without TERMS_ACCEPTED stored as true nothing is registered and
     * only a log line is written.
     */
    private static void register(boolean forceRegister, boolean integratedService) {

        Log.d(TAG, "<register> - register - forceRegister : " + forceRegister);

        Context context = WidgetApplication.getInstance().getApplicationContext();
        boolean termsAccepted = Utils.getPreferences().getBoolean("TERMS_ACCEPTED", false);

        if (termsAccepted) {
            // A separate GcmLocationRegister is created for each config, so the two registrations
            // share no register instance.
            new GcmLocationRegister(context).register(forceRegister,
                    new WidgetConfig());

            if (integratedService) {
                new GcmLocationRegister(context).register(forceRegister,
                        new AppPushConfig());
            }
        } else {
            Log.i(TAG, "<register> - integrationRegisterToGCM - FAIL - NO_TERMS_ACCEPTED");
        }

    }

    /**
     * Does nothing when no network is available; the result callbacks take no action either way.
     */
    public static void updateLocation() {
        if (Utils.isNetworkAvailable()) {
            new GcmUpdate() { // sending update location request
                @Override
                public void onUpdateSuccessful() {

                }

                @Override
                public void onUpdateFailed() {

                }

            }.updateLocation();
        }
    }

    /**
     * The two sent-flags act as a work list: each false flag whose permission is granted adds to
     * the request, and the callbacks set or reset the flags so a later call retries what failed.
     * Example: location already sent, IMEI not, READ_PHONE_STATE granted gives a payload holding
     * only IMEI, and success then sets imei_has_sent to true.
     */
    public static void checkUpdate() {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        final SharedPreferences prefs = Utils.getPreferences();
        boolean locationHasSent = prefs.getBoolean("location_has_sent", false);
        boolean imeiHasSent = prefs.getBoolean("imei_has_sent", false);
        // locale and imei start empty so the callbacks can use isEmpty to tell whether that value
        // was read in this call.
        String locale = "";
        String imei = "";
        boolean validGpsLocation = false;

        JSONObject jsonUpdate = new JSONObject(); // Object with values to update

        Log.d(TAG, "<checkUpdate> locationHasSent : " + locationHasSent +
                " <> ImeiHasSent : " + imeiHasSent);

        if (locationHasSent && imeiHasSent) {
            Log.d(TAG, "<checkUpdate> NOTHING to UPDATE");
        } else {

            try {

            /* check permission fine location is granted */
                if (PermissionsUtils.isPermissionAccepted(
                        context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (!locationHasSent) {
                        try {
                            LocationManager locationManager = (LocationManager)
                                    context.getSystemService(Context.LOCATION_SERVICE);
                            // Either provider being enabled counts as a usable location, and
                            // validGpsLocation then forces a request even when the locale is
                            // unchanged and the JSON stays empty.
                            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            if (gps_enabled || network_enabled) {
                                validGpsLocation = true;

                                locale = UserInformation.getUserLocale();
                                // The locale is added only when it is non-empty and differs from
                                // the last registered one, which defaults to "UNK" when none was
                                // stored.
                                if (!locale.isEmpty() && !locale.equals(prefs.getString(
                                        "REGISTRATION_LOCALE", "UNK"))) {
                                    jsonUpdate.accumulate(WidgetConfig.LOCALE, locale);
                                }

                                Log.d(TAG, "<checkUpdate> UPDATE CLIENT - location.");
                            } else {
                                Log.d(TAG, "<checkUpdate> UPDATE CLIENT - location service disabled!");
                            }
                        } catch (Exception ex) {
                            // Any failure from the location service is logged and skipped, leaving
                            // validGpsLocation at whatever value it had already reached.
                            Log.e(TAG, "<checkUpdate> REGISTER CLIENT ERROR - Location service unavailable.");
                            ex.printStackTrace();
                        }
                    }
                }

            /* check permission read phone state is granted */
                if (PermissionsUtils.isPermissionAccepted(
                        context, Manifest.permission.READ_PHONE_STATE)) {
                    if (!imeiHasSent) {
                        imei = UserInformation.getUserImei();
                        // Added whenever not yet sent, with no comparison against the stored
                        // REGISTRATION_IMEI.
                        jsonUpdate.accumulate(WidgetConfig.IMEI, imei);
                        Log.d(TAG, "<checkUpdate> UPDATE CLIENT - by imei");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A request is sent when there is a field to update or a usable location provider, so
            // in the latter case an empty JSON object may be sent.
            if (jsonUpdate.length() > 0 || validGpsLocation) {
                if (Utils.isNetworkAvailable()) {
                    // Final copies let the anonymous callbacks see the values as they were in this
                    // call.
                    final String currentImei = imei;
                    final String currentLocale = locale;
                    final boolean currentGpsLocation = validGpsLocation;
                    GcmUpdate gcmUpdate = new GcmUpdate() {
                        @Override
                        public void onUpdateSuccessful() {

                            SharedPreferences.Editor editor = prefs.edit();

                            // Only an IMEI actually read in this call is stored and marked as
                            // sent.
                            if (!currentImei.isEmpty()) {
                                editor.putString("REGISTRATION_IMEI", currentImei);
                                editor.putBoolean("imei_has_sent", true);
                            }

                            if (currentGpsLocation) {
                                if (!currentLocale.isEmpty() && !currentLocale.equals(prefs.getString(
                                        "REGISTRATION_LOCALE", "UNK"))) {
                                    editor.putString("REGISTRATION_LOCALE", currentLocale);
                                }

                                // Even after a successful send, the location flag becomes true
                                // only when isLocationEnabled returns true; otherwise it stays
                                // false and the cached GPS country, state and city are cleared so
                                // the next check sends location again.
                                if (isLocationEnabled()) {
                                    editor.putBoolean("location_has_sent", true);
                                } else {
                                    editor.putBoolean("location_has_sent", false);
                                    editor.putString("widget_country_gps", "");
                                    editor.putString("widget_state_gps", "");
                                    editor.putString("widget_city_gps", "");
                                }
                            }
                            // commit writes synchronously, so the flags are stored before the
                            // callback returns.
                            editor.commit();
                        }

                        @Override
                        public void onUpdateFailed() {

                            // Failure resets only the flags for the parts that were in this
                            // request and leaves the others unchanged.
                            SharedPreferences.Editor editor = prefs.edit();
                            if (!currentImei.isEmpty()) {
                                editor.putBoolean("imei_has_sent", false);
                            }
                            if (currentGpsLocation) {
                                editor.putBoolean("location_has_sent", false);
                                editor.putString("widget_country_gps", "");
                                editor.putString("widget_state_gps", "");
                                editor.putString("widget_city_gps", "");
                            }
                            editor.commit();
                        }
                    };

                    gcmUpdate.update(jsonUpdate, validGpsLocation);
                } else {
                    Log.d(TAG, "<checkUpdate> No network available!");
                }
            }
            else {
                Log.d(TAG, "<checkUpdate> NOTHING to UPDATE - Permission denied.");
            }
        }
    }

    /**
     * The stored "CARRIERS" value changes only after a successful update; a failure is just
     * logged.
     */
    public static void updateSimCardInformation() {
        final SharedPreferences prefs = Utils.getPreferences();
        // The same string form of the carrier names is both sent and stored, so the two match.
        final String simCardInformation = UserInformation.getCarrierNames().toString();

        JSONObject jsonUpdate = new JSONObject();
        try {
            jsonUpdate.accumulate(WidgetConfig.CARRIERS, simCardInformation);

            new GcmUpdate() {
                @Override
                public void onUpdateSuccessful() {
                    Log.d(TAG, "<updateSimCardInformation> onUpdateSuccessful!");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("CARRIERS", simCardInformation);
                    editor.commit();
                }

                @Override
                public void onUpdateFailed() {
                    Log.e(TAG, "<updateSimCardInformation> onUpdateFailed!");
                }
            }.update(jsonUpdate, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
