/*
 * Keeps the host Application for the whole process, names the package preference file after the
 * package, and on first start encrypts the stored user profile fields in place. initialize must
 * run before getApplicationContext or anything else reached through getInstance, because
 * mApplication is null until then.
 */
package com.lge.push.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lge.push.util.UserInformation;
import com.lge.push.util.Utils;

public class PusherApplication {

    public static final String FIRST_TIME_SAVING = "first_time_saving";
    public static final String TERMS_ACCEPTED = "TERMS_ACCEPTED";
    public static final String FLURRY_ENABLE = "FLURRY_ENABLED";
    public static final String REGISTER_OPENED_FROM_SETTINGS = "register_from_settings";
    private static PusherApplication sInstance = null;

    public static String PREFS_NAME = "";

    private Application mApplication;

    /**
     * Created lazily on the first call, with no locking, and every caller shares that one
     * instance.
     */
    public static PusherApplication getInstance() {
        if (sInstance == null) {
            sInstance = new PusherApplication();
        }

        return sInstance;
    }

    public Context getApplicationContext() {
        return mApplication.getApplicationContext();
    }

    public void initialize(Application application) {
        mApplication = application;
        // PREFS_NAME becomes the package name, which is the same file name that other classes open
        // directly with getPackageName().
        PREFS_NAME = application.getPackageName();

        checkEncryptedData();
    }

    /**
     * Runs once per install, because the ENCRYPT flag stays false until the first pass commits it
     * as true. Each of the seven fields is encrypted even when absent, so a missing NAME is stored
     * as the encryption of "".
     */
    private void checkEncryptedData() {
        SharedPreferences preferences = UserInformation.getPreferences();
        boolean encrypted = preferences.getBoolean("ENCRYPT", false);

        if (!encrypted) {
            Log.d("PusherApplication", "<<ENCRYPTING DATA>>");

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("NAME", Utils.encrypt(preferences.getString("NAME", "")));
            editor.putString("EMAIL", Utils.encrypt(preferences.getString("EMAIL", "")));
            editor.putString("BIRTH_DATE", Utils.encrypt(preferences.getString("BIRTH_DATE", "")));
            editor.putString("GENDER", Utils.encrypt(preferences.getString("GENDER", "")));
            editor.putString("COUNTRY", Utils.encrypt(preferences.getString("COUNTRY", "")));
            editor.putString("STATE", Utils.encrypt(preferences.getString("STATE", "")));
            editor.putString("CITY", Utils.encrypt(preferences.getString("CITY", "")));

            editor.putBoolean("ENCRYPT", true);
            editor.commit();
        }
    }
}
