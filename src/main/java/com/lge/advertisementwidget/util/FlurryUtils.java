/*
 * Reports banner clicks and package receive or download events to Flurry analytics, but only while
 * the FLURRY_ENABLED preference is true; it defaults to false. Each report builds the agent, opens
 * a session, logs a single event and closes the session, so no analytics state is kept between
 * calls. Every event carries a string map of identifiers plus the user locale and the app version
 * code. The two public package methods differ only in the event name they pass to logPackage.
 */
package com.lge.advertisementwidget.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.gcm.WidgetConfig;
import com.lge.advertisementwidget.database.dao.BannerDAO;
import com.lge.advertisementwidget.model.Banner;
import com.lge.advertisementwidget.model.Click;
import com.lge.advertisementwidget.model.Package;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtils {

    private static String TAG = "<FlurryUtils>";

    private static final String BANNER_CLICK = "banner_click";
    private static final String BANNER_ID = "banner_id";
    private static final String BANNER_NAME = "banner_name";
    private static final String BANNER_DEFAULT = "banner_default";
    private static final String SLIDE_ID = "slide_id";
    private static final String PACKAGE_ID = "package_id";
    private static final String PACKAGE_REV = "package_rev";
    private static final String PACKAGE_RECEIVE = "package_receive";
    private static final String PACKAGE_DOWNLOAD = "package_download";

    /**
     * Builds the agent with logging on and the app's API key. It is called before every session
     * start, not once per process.
     */
    private static void initFlurry(Context context) {
        new FlurryAgent.Builder().withLogEnabled(true).build(context, WidgetApplication.FLURRY_APIKEY);
    }

    public static void logBannerClick(Click click) {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        SharedPreferences prefs = Utils.getPreferences();

        // When analytics is off, nothing is read from the database and no session is opened.
        if (prefs.getBoolean("FLURRY_ENABLED", false)) {
            initFlurry(context);
            FlurryAgent.onStartSession(context);

            Log.d(TAG, "LOG Event > " + BANNER_CLICK);
            Map<String, String> messageParams = new HashMap<String, String>();
            messageParams.put(PACKAGE_ID, String.valueOf(click.getPackageID()));
            messageParams.put(SLIDE_ID, String.valueOf(click.getSlideID()));
            messageParams.put(BANNER_ID, String.valueOf(click.getBannerID()));
            BannerDAO bannerDAO = new BannerDAO();
            // The banner is looked up by the server id the click carries, only to put a readable
            // name into the event.
            Banner tmpBanner = bannerDAO.getBannerByServerId(click.getBannerID());
            // A stored server id of -1 or 0 reports the name as banner_default. For example, a
            // click whose banner record has server id 0 is logged with banner_name set to
            // banner_default instead of its stored name.
            if (tmpBanner.getServerId() == -1 || tmpBanner.getServerId() == 0) {
                messageParams.put(BANNER_NAME, BANNER_DEFAULT);
            } else {
                messageParams.put(BANNER_NAME, tmpBanner.getBannerName());
            }
            // The locale comes from the push library's UserInformation, not from the class of the
            // same name in this package.
            messageParams.put("language", com.lge.push.util.UserInformation.getUserLocale());
            messageParams.put("app version", String.valueOf(WidgetConfig.getVersionCode()));
            // The event is logged as timed and ended on the next line, so it is recorded with
            // almost no duration.
            FlurryAgent.logEvent(BANNER_CLICK, messageParams, true);
            FlurryAgent.endTimedEvent(BANNER_CLICK);

            FlurryAgent.onEndSession(context);
        }
    }

    public static void logPackageReceive(Package pkg) {
        logPackage(pkg, PACKAGE_RECEIVE);
    }

    public static void logPackageDownload(Package pkg) {
        logPackage(pkg, PACKAGE_DOWNLOAD);
    }

    /**
     * Same session sequence as logBannerClick, with the package id and revision as parameters and
     * the action string as the event name.
     */
    private static void logPackage(Package pkg, String action) {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        SharedPreferences prefs = Utils.getPreferences();

        if (prefs.getBoolean("FLURRY_ENABLED", false)) {
            initFlurry(context);
            FlurryAgent.onStartSession(context);

            Log.d(TAG, "LOG Event > " + action);
            Map<String, String> messageParams = new HashMap<String, String>();
            messageParams.put(PACKAGE_ID, String.valueOf(pkg.getId()));
            messageParams.put(PACKAGE_REV, String.valueOf(pkg.getRev()));
            messageParams.put("language", com.lge.push.util.UserInformation.getUserLocale());
            messageParams.put("app version", String.valueOf(WidgetConfig.getVersionCode()));
            FlurryAgent.logEvent(action, messageParams, true);
            FlurryAgent.endTimedEvent(action);

            FlurryAgent.onEndSession(context);
        }
    }


}
