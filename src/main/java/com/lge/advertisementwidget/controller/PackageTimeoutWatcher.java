/*
 * Alarm-driven check of package dates, run hourly by default. On each UPDATE_PACKAGES broadcast it
 * deletes packages whose end date has passed. It also looks for packages whose release time falls
 * between the previous check and now. Either case triggers a widget refresh through the provider.
 * Each check time is saved in preferences so that the next receiver instance knows where its
 * window starts.
 */
package com.lge.advertisementwidget.controller;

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
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PackageTimeoutWatcher extends BroadcastReceiver
{
  /**
   * Read from the preferences on each alarm, since the system creates a new receiver for every
   * alarm.
   */
  private Calendar lastTimeChecked;

  public static final String UPDATE_PACKAGES = "UPDATE_PACKAGES";
  private static final String LAST_TIME_CHECKED = "PACKAGE_TIMEOUT_LAST_CHECK";

  public PackageTimeoutWatcher()
  {
    this.lastTimeChecked = Calendar.getInstance();
  }

  public void onReceive(Context context, Intent intent)
  {
	  Log.d(getClass().getSimpleName(), "Checking for expired packages");

      if (UPDATE_PACKAGES.equals(intent.getAction())) {
          SharedPreferences prefs = Utils.getPreferences();
          // On the very first check the default is this receiver's creation time, so the window is
          // nearly empty.
          lastTimeChecked.setTimeInMillis(prefs.getLong(LAST_TIME_CHECKED, lastTimeChecked.getTimeInMillis()));
          PackageDAO packageDAO = new PackageDAO();
          List<Package> packages = packageDAO.getAllPackages();
          SimpleDateFormat sdf = DateFormattingUtils.dateFormatter;
          Calendar currentTime = Calendar.getInstance();
          Boolean needsUpdate = false;
          for (Package pkg : packages)
          {
              try {
                  String endDate = pkg.getEndDate();
                  // A package with an empty end date is never deleted here.
                  if (!endDate.isEmpty()) {
                      Date pkgEndDate = sdf.parse(endDate);
                      if (pkgEndDate.before(currentTime.getTime())) {
                          packageDAO.deletePackage(pkg);
                          needsUpdate = true;
                      }
                  }
                  Calendar releaseDate = Calendar.getInstance();
                  releaseDate.setTime(sdf.parse(pkg.getReleaseDate()));
                  // The release must be at or after the last check and before now, counted in
                  // whole minutes truncated toward zero. For example, last check 10:00, release
                  // 10:30 and now 11:00 give 30 and -30, so the package counts. A release less
                  // than a minute before now gives 0 and does not count on this pass.
                  if (getMinutesDifference(lastTimeChecked, releaseDate) >= 0 &&
                          getMinutesDifference(currentTime, releaseDate) < 0) {
                      needsUpdate = true;
                  }
              } catch (ParseException e) {
                  // A date that fails to parse skips only the rest of that package, so a bad end
                  // date also skips that package's release check.
                  Log.e(getClass().getSimpleName(), e.getMessage());
              }
          }
          lastTimeChecked.setTime(currentTime.getTime());
          // The time is saved even when nothing changed, since the next alarm gets a fresh
          // receiver that reads it from here.
          prefs.edit().putLong(LAST_TIME_CHECKED, currentTime.getTimeInMillis()).apply();
          if (needsUpdate) {
              updatePackages();
          }
      }
  }

  private void updatePackages()
  {
    AbstractWidgetLGProvider.notifyUpdates();
  }

  private int getMinutesDifference(Calendar startDate, Calendar endDate)
  {
    long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
    return (int)TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
  }

  public static void launchAlarm(Context context, long interval)
  {
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    Intent intentAlarm = new Intent(context, PackageTimeoutWatcher.class);
    intentAlarm.setAction(UPDATE_PACKAGES);
    // The target, action and request code are the same on every call, so the PendingIntent matches
    // and a repeat call replaces the alarm rather than adding a second one.
    PendingIntent pendingArlam = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval, interval, pendingArlam);
  }

  public static void launchAlarm(Context context) {
      launchAlarm(context, AlarmManager.INTERVAL_HOUR);
  }
}
