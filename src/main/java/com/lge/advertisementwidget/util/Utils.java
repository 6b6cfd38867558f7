/*
 * Static helpers that reach the application context through WidgetApplication, so they need the
 * application instance to exist. They open the preferences file named after the package, read the
 * active network for its connection and type, search the running services for a class, and pair
 * each choosable colour with a background layout.
 */
package com.lge.advertisementwidget.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.application.WidgetApplication;

import java.util.HashMap;

/**
 * The widget's preferences file and the network, service and colour look-ups shared by its
 * screens, receivers and tasks.
 */
public class Utils {

    /**
     * The package-named preferences file, the one PusherApplication.PREFS_NAME names.
     */
    public static SharedPreferences getPreferences() {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // A null active network reads as disconnected.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Looks only at the active network, so isWifiConnected and isMobileConnected are never
        // both true at once.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match compares fully qualified
        // class names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each colour of R.array.default_color_choice_values to the widget background layout at
     * the same position of R.array.widget_background_layouts.
     */
    public static HashMap<Integer, Integer> getColors(Context context) {
        Resources resources = context.getResources();
        String[] colors = resources.getStringArray(R.array.default_color_choice_values);
        TypedArray layouts = resources.obtainTypedArray(R.array.widget_background_layouts);
        HashMap<Integer, Integer> map = new HashMap<>();
        // The two arrays are paired by position, e.g. the colour at index 2 gets the layout at
        // index 2; a layout array that is too short gives resource id 0, and a repeated colour
        // keeps the layout of its last position.
        for (int i = 0; i < colors.length; i++) {
            map.put(Color.parseColor(colors[i]), layouts.getResourceId(i, 0));
        }
        // Recycling returns the TypedArray to the resources, so it must not be read after this.
        layouts.recycle();
        return map;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
