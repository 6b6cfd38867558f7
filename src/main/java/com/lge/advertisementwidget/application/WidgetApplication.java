package com.lge.advertisementwidget.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.core.gcm.AppPushConfig;
import com.lge.advertisementwidget.util.ServerSetting;
import com.lge.advertisementwidget.util.Utils;
import com.lge.push.activities.PushActivity;
import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;

import java.io.File;

public class WidgetApplication {

    public static final boolean IS_DEVELOPER = false;

    private static final boolean IS_DEVELOPER_TEST_MODE = false;

    private static final String LOG_TAG = "WidgetApplication";

    private static final String IP_DEVELOPER = "http://203.0.113.10:9000/widgetserver";
    private static final String IP_HOMOLOG = "http://203.0.113.20:8080/widgetserver";
    private static final String IP_PRODUCTION = "https://203.0.113.30:8443/widgetserver";

    private static final String HOMOLOG_FILE_NAME = "com.lge.widget.homolog";
    private static final String PRODUCTION_TEST_MODE_FILE_NAME = "com.lge.widget.test";
    private static final String HOMOLOG_TEST_MODE_FILE_NAME = "com.lge.widget.homolog_test";

    private static WidgetApplication sInstance;

    private static final String IP_AMAZON = isHomolog() ? IP_HOMOLOG : IP_PRODUCTION;
    public static final String BASE_URL = ServerSetting.apply(IP_AMAZON);

    public static final String IS_INTEGRATED_PREFS_KEY = "integration_prefs_key";

    public static final String LAST_BANNER_ENABLED = "LAST_BANNER_ENABLED";

    public static final String BANNER_ENABLED = "BANNER_ENABLED";

    public static final String WIDGET_DISABLED = "WIDGET_DISABLED";

    public static final String FLURRY_ENABLED = "FLURRY_ENABLED";

    public static final String FLURRY_APIKEY = isHomolog() ? "FLURRY_API_KEY_HOMOLOG"
            : "FLURRY_API_KEY_PRODUCTION";
    private Application mApplication;

    public static WidgetApplication getInstance() {
        if (sInstance == null) {
            sInstance = new WidgetApplication();
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mApplication.getApplicationContext();
    }

    public void initialize(Application application) {

        Log.i(LOG_TAG, "WidgetApplication - initialize");
        mApplication = application;
        boolean isIntegration = Utils.getPreferences().getBoolean(IS_INTEGRATED_PREFS_KEY, true);

        PusherApplication pusherApplication = PusherApplication.getInstance();
        pusherApplication.initialize(application);

        if (isIntegration) {
            Log.i(LOG_TAG, "PusherApplication - initialize");

            PushController pController = PushController.getInstance();
            pController.setConfig(new AppPushConfig());


            pController.getPushNotification()
                    .setNotificationColor(R.color.lg_notification_color);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pController.getPushNotification().setIconNotification(R.drawable.widget_no_color_2);
            } else {
                pController.getPushNotification().setIconNotification(R.drawable.widget_color);
            }

            pController.getPushNotification().setMessageActivity(PushActivity.class);
            pController.setupFlurry(FLURRY_APIKEY);
        }

        Log.d(LOG_TAG, "APK_TYPE: " + (isHomolog() ? "HOMOLOG" : "PRODUCTION"));
        Log.d(LOG_TAG, "TEST_MODE: " + isTestMode());
    }

    public static boolean isHomolog() {
        String pathHomolog = Environment.getExternalStorageDirectory() + File.separator
                + HOMOLOG_FILE_NAME;
        String pathHomologTestMode = Environment.getExternalStorageDirectory() + File.separator
                + HOMOLOG_TEST_MODE_FILE_NAME;

        File homologFile = new File(pathHomolog);
        File homologTestModeFile = new File(pathHomologTestMode);

        return IS_DEVELOPER || homologFile.exists() || homologTestModeFile.exists();
    }

    public static boolean isTestMode() {

        String pathProductionTestMode = Environment.getExternalStorageDirectory() + File.separator
                + PRODUCTION_TEST_MODE_FILE_NAME;
        String pathHomologTestMode = Environment.getExternalStorageDirectory() + File.separator
                + HOMOLOG_TEST_MODE_FILE_NAME;

        File productionTestModeFile = new File(pathProductionTestMode);
        File homologTestModeFile = new File(pathHomologTestMode);

        boolean isTestModeApk = false;

        if (isHomolog()) {
            isTestModeApk = homologTestModeFile.exists();
        } else {
            isTestModeApk = productionTestModeFile.exists();
        }

        return isTestModeApk || IS_DEVELOPER_TEST_MODE;
    }
}
