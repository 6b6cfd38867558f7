/*
 * Driven by an inexact repeating alarm that launchAlarm starts, hourly by default. Each run
 * deletes packages whose end date has passed and looks for packages whose release date falls since
 * the previous run. If either happens, it calls AbstractWidgetLGProvider.notifyUpdates once. The
 * previous run's time is kept in the static Calendar and in preferences under
 * PACKAGE_TIMEOUT_LAST_CHECK. It is reloaded from preferences at the start of each run, so the
 * window survives process restarts. Any action other than UPDATE_PACKAGES is ignored.
 */
package com.lge.advertisementwidget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.model.Package;
import com.lge.advertisementwidget.util.DateFormattingUtils;
import com.lge.advertisementwidget.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PackageTimeoutWatcher extends BroadcastReceiver {

    public static final String UPDATE_PACKAGES = "UPDATE_PACKAGES";
    private static final String LAST_TIME_CHECKED = "PACKAGE_TIMEOUT_LAST_CHECK";
    /**
     * Also stored in the preferences, since the system creates a new receiver for every alarm and
     * the process may be gone between alarms.
     */
    private static Calendar lastTimeChecked = Calendar.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(getClass().getSimpleName(),"Checking for expired packages");
        if(UPDATE_PACKAGES.equals(intent.getAction()))
        {
            SharedPreferences prefs = Utils.getPreferences();
            // The stored time wins; the in-memory value is only the fallback when nothing is
            // stored, and on a first run that is the class-load time, giving a very short window.
            lastTimeChecked.setTimeInMillis(prefs.getLong(LAST_TIME_CHECKED, lastTimeChecked.getTimeInMillis()));
            PackageDAO packageDAO = new PackageDAO();
            List <Package> packageList = packageDAO.getAllPackages();
            SimpleDateFormat dateFormat = DateFormattingUtils.dateFormatter;
            Calendar currentDate = Calendar.getInstance();
            boolean needToUpdate = false;
            for (Package p : packageList ) {
                try {
                    String dateString = p.getEndDate();
                    // An empty end date means the package never expires. A parse failure here also
                    // skips the release check below for this package, since both share one try.
                    if(!dateString.isEmpty() && dateFormat.parse(dateString).before(currentDate.getTime()))
                    {
                        packageDAO.deletePackage(p);
                        needToUpdate = true;
                    }
                    // Check if we need to handle release date
                    Calendar releaseDate = Calendar.getInstance();
                    releaseDate.setTime(dateFormat.parse(p.getReleaseDate()));
                    // Release must lie between the last check and now. Example: last check 10:00,
                    // now 11:00, release 10:30 gives 30 >= 0 and -30 < 0, so the widget is
                    // refreshed. A release less than a minute before now truncates to 0 and is
                    // caught by the next run instead.
                    if((getMinutesDifference(lastTimeChecked,releaseDate) >= 0) && (getMinutesDifference(currentDate,releaseDate) < 0))
                    {
                        needToUpdate = true;
                    }

                } catch (ParseException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage());
                }
            }
            // The window is advanced even when nothing changed, so the next run's window starts at
            // this run's time.
            lastTimeChecked.setTime(currentDate.getTime());
            prefs.edit().putLong(LAST_TIME_CHECKED, currentDate.getTimeInMillis()).apply();
            if(needToUpdate)
            {
                updatePackages();
            }
        }
    }

    /*
     * Update Package List
     */
    private void updatePackages()
    {
        AbstractWidgetLGProvider.notifyUpdates();
    }

    private int getMinutesDifference(Calendar firstDate, Calendar secondDate)
    {
        long millis = secondDate.getTimeInMillis() - firstDate.getTimeInMillis();
        // TimeUnit.convert truncates toward zero: 90 s gives 1, -90 s gives -1, and anything under
        // a minute either way gives 0.
        return (int)TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS);
    }


    public static void launchAlarm(Context context, long interval)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PackageTimeoutWatcher.class);
        intent.setAction("UPDATE_PACKAGES");
        // Request code 0 and no flags, so a repeated call gets the matching PendingIntent and
        // AlarmManager replaces the existing alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first trigger time is the interval itself, read as elapsed realtime; inexact
        // repeating lets the system batch these wakeups.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval, interval, pendingIntent);
    }

    public static void launchAlarm(Context context)
    {
        // One-hour default period.
        long interval = AlarmManager.INTERVAL_HOUR;
        launchAlarm(context,interval);
    }
}
