/*
 * Runs as a single Robolectric test that starts StubServer and takes the Application Robolectric
 * created from the manifest. It prints that Application's class, the server URL and the widget
 * base URL. It also prints the push configuration (or none when PushController has none), whether
 * the connectivity probe URL answers, the entries of the shared preferences file, and the
 * activities, receivers, services and providers the package declares. FreshProcess resets the
 * statics afterwards.
 */
package com.lge.advertisementwidget;

import android.app.Application;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.gcm.client.network.NetworkUtil;
import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushConfig;
import com.lge.push.core.PushController;
import com.lge.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The start command (see the README): Robolectric starts the app from the Application its
 * manifest names, with the stand-in server on this machine, and this prints what the start set up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public FreshProcess process = new FreshProcess();

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // These flags ask the package manager to fill in the four component arrays printed at the
        // end.
        PackageInfo info = packageManager.getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                        | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);

        System.out.println("Application:          " + app.getClass().getName());
        System.out.println("Stand-in server:      " + server.url());
        System.out.println("Widget server:        " + WidgetApplication.BASE_URL);
        PushConfig config = PushController.getInstance().getConfig();
        // A null config prints as integration off instead of failing on getClass.
        System.out.println("Push configuration:   " + (config == null ? "none (integration off)"
                : config.getClass().getSimpleName() + ", sender " + config.getProjectNumber()
                + ", register at " + config.getUrlServer()));
        System.out.println("Connectivity probe:   " + NetworkUtil.URL_TO_TEST_CONNECTION + " -> "
                + (NetworkUtil.isNetworkAvailable(app, NetworkUtil.TIMEOUT_VALUE) ? "reachable" : "unreachable"));
        System.out.println("Preferences file:     " + PusherApplication.PREFS_NAME);
        for (Map.Entry<String, ?> entry : WidgetApplication.getInstance().getApplicationContext()
                .getSharedPreferences(PusherApplication.PREFS_NAME, 0).getAll().entrySet()) {
            System.out.println("    " + entry.getKey() + " = " + entry.getValue());
        }
        print("Activities", info.activities);
        print("Receivers", info.receivers);
        print("Services", info.services);
        print("Providers", info.providers);
    }

    private static void print(String kind, ComponentInfo[] components) {
        System.out.println(kind + ":");
        // PackageInfo leaves an array null when the package declares no component of that kind, so
        // such a kind prints only its heading.
        if (components != null) {
            for (ComponentInfo component : components) {
                System.out.println("    " + component.name);
            }
        }
    }
}
