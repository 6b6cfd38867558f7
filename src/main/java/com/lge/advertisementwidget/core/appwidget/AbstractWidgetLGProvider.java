/*
 * Runs a home-screen slideshow widget for banners and sends every widget button press back to
 * itself as a broadcast. WidgetLGProviderLarge and WidgetLGProviderSmall are the registered
 * provider classes, and each supplies its layout. configureWidget draws one widget: it binds the
 * slide container to a package-controller service through a remote adapter and wires each button
 * to a PendingIntent aimed at the concrete provider class. onReceive then routes each press to a
 * handler. Slide movement goes to the TransitionController that TransitionService keeps for that
 * widget id. Static state spans instances: the widget-id set, the video flag, and the static
 * local-broadcast receivers that registerLocalReceivers attaches. The preference TERMS_ACCEPTED
 * gates settings, notifications and banner-receiver setup.
 */
package com.lge.advertisementwidget.core.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.activities.CheckPermissionsActivity;
import com.lge.advertisementwidget.activities.WidgetLGSettingsActivity;
import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.appwidget.controller.AbstractPackageController;
import com.lge.advertisementwidget.core.appwidget.controller.ClickSenderController;
import com.lge.advertisementwidget.core.appwidget.controller.TransitionController;
import com.lge.advertisementwidget.core.appwidget.controller.TransitionService;
import com.lge.advertisementwidget.core.gcm.GcmUtils;
import com.lge.advertisementwidget.core.post.BannerReceiverPost;
import com.lge.advertisementwidget.database.dao.BannerDAO;
import com.lge.advertisementwidget.database.dao.SlideDAO;
import com.lge.advertisementwidget.enums.BannerType;
import com.lge.advertisementwidget.model.Banner;
import com.lge.advertisementwidget.model.Click;
import com.lge.advertisementwidget.model.Slide;
import com.lge.advertisementwidget.receiver.DisclaimerNotificationReceiver;
import com.lge.advertisementwidget.receiver.PackageTimeoutWatcher;
import com.lge.advertisementwidget.receiver.WidgetAlarmsReceiver;
import com.lge.advertisementwidget.service.WidgetTaskService;
import com.lge.advertisementwidget.util.FlurryUtils;
import com.lge.advertisementwidget.util.NotificationHelper;
import com.lge.advertisementwidget.util.Utils;
import com.lge.push.activities.PushActivity;
import com.lge.push.activities.RegisterActivity;
import com.lge.push.activities.VideoPopupActivity;
import com.lge.push.core.PushService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A new instance can handle each broadcast, so any state that must outlive one callback is kept in
 * static fields or in preferences.
 */
public abstract class AbstractWidgetLGProvider extends AppWidgetProvider {
    private static final String TAG = "WidgetLGProvider";
    private static final String PREVIOUS_SLIDE_ACTION = "PREVIOUS_SLIDE_ACTION";
    private static final String NEXT_SLIDE_ACTION = "NEXT_SLIDE_ACTION";
    private static final String SHOW_NOTIFICATIONS_ACTION = "SHOW_NOTIFICATIONS_ACTION";
    private static final String SLIDE_TRANSITION_PAUSE_ACTION = "SLIDE_TRANSITION_PAUSE_ACTION";
    public static final String BANNER_ACTION = "BANNER_ACTION";

    /**
     * These are the provider classes walked whenever code needs the ids of every placed widget,
     * whatever its size. The static block fills it, and a new size class must be added there, or
     * notifyUpdates, the badge updates and startTransition will skip its widgets.
     */
    private static Set<Class<? extends AbstractWidgetLGProvider>> sSubclasses = new HashSet<>();

    /**
     * The concrete provider class. It is the receiver of every button broadcast, and its
     * ComponentName is used to list this size's widget ids.
     */
    private final Class<? extends AbstractWidgetLGProvider> mSubclass;

    private static final String WIDGET_ID_PREFIX = "widget_id_";
    /**
     * The service class bound as the remote adapter of the slide container, and so the source of
     * the slide views.
     */
    private Class<? extends AbstractPackageController> mPackageController;
    /**
     * While true, onReceive ignores every widget action, so presses made during a video popup do
     * nothing. launchVideoPopup sets it. The close-video receiver, notifyUpdates and
     * checkTransitionControllers clear it.
     */
    private static boolean sVideoRunning = false;
    /**
     * The widget whose banner opened the video. The close-video receiver resumes only this
     * widget's slideshow.
     */
    private static int sCurrentWidgetId = -1;
    /**
     * Preference key for whether the slideshow was already paused when a video began. When that
     * video closes, a widget the user had paused stays paused.
     */
    private static final String WIDGET_PAUSED = "widget_paused";

    /**
     * One helper shared by all instances and the static receivers, used to clear and post the
     * terms notification.
     */
    private static NotificationHelper mNotificationHelper = new NotificationHelper();
    /**
     * Ids of the widgets placed through this class, in insertion order. This class never assigns
     * it. onUpdate, onDisabled and configureRemoteViews call it directly, while onDeleted checks
     * it for null before reading its size.
     */
    public static LinkedHashSet<Integer> sWidgetIds;
    /**
     * Made lazily wherever it is needed, because a fresh provider instance starts with it null.
     */
    private ClickSenderController mClickSenderController;
    /**
     * Each entry point overwrites it. The private helpers read it, so they work only after
     * onEnabled, onReceive or onUpdate has stored a context, or after a static factory has set it
     * by hand.
     */
    private Context mContext;

    /**
     * Counts each new push notification in the preference new_notification_key and redraws the
     * badge on every widget. For example, a stored 4 becomes 5, and the badge shows "5".
     */
    private static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SharedPreferences prefs = Utils.getPreferences();
            int number = prefs.getInt("new_notification_key", 0) + 1;
            prefs.edit().putInt("new_notification_key", number).apply();
            Log.d(TAG, "==> mMessageReceiver - Action: " + action + " - Count: " + number);
            updateNewNotificationNumber(context, number);
        }
    };

    /**
     * Runs when the message screen opens. It zeroes the stored count and the badges, then asks
     * PushService to clear its messages.
     */
    private static BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d(TAG, "==> mNewMessageReceiver");
            final SharedPreferences prefs = Utils.getPreferences();
            prefs.edit().putInt("new_notification_key", 0).apply();
            updateNewNotificationNumber(context, 0);
            Intent clearIntent = new Intent(context, PushService.class);
            clearIntent.setAction("CLEAR_MESSAGES");
            context.startService(clearIntent);
        }
    };

    /**
     * Opens settings for the widget id carried in the broadcast. A missing extra gives id 0.
     */
    private static BroadcastReceiver mSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int appWidgetId = intent.getIntExtra("com.lge.push.activities.WIDGET_ID", 0);
            Log.d(TAG, "==> mSettingsReceiver - appWidgetId: " + appWidgetId);
            launchSettingsActivity(context, appWidgetId);
        }
    };

    static {
        // Only these two classes are listed, so only their widgets are enumerated by the static
        // helpers.
        sSubclasses.add(WidgetLGProviderLarge.class);
        sSubclasses.add(WidgetLGProviderSmall.class);
    }

    /**
     * Handles the terms screen's result. The notification is cleared whatever the result. Only an
     * accepted result does the rest: it unregisters this receiver, so any later result is ignored
     * until registerLocalReceivers runs again. It then commits the flags synchronously before GCM
     * registration and the daily user-info alarm start.
     */
    private static BroadcastReceiver mTermsResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean result = intent.getBooleanExtra("RESULT", false);
            Log.i(TAG, "<> mTermsResultReceiver: " + result);
            mNotificationHelper.clearNotification();
            if (result) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                localBroadcastManager.unregisterReceiver(mTermsResultReceiver);
                boolean isFlurryEnabled = intent.getBooleanExtra("FLURRY", false);

                SharedPreferences prefs = Utils.getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("FLURRY_ENABLED", isFlurryEnabled);
                editor.putBoolean("TERMS_ACCEPTED", true);
                editor.putBoolean("BANNER_ENABLED", true);
                editor.putBoolean("enable_notifications_prefs_key", true);
                editor.commit();

                GcmUtils.registerToGCM(true);
                startCheckUserInfAlarm(context);
            }
        }
    };

    /**
     * Resumes the remembered widget's slideshow when the video closes, unless it was paused before
     * the video. A missing controller is simply skipped. The video flag is cleared either way,
     * which re-enables button handling.
     */
    private static BroadcastReceiver mCloseVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isWidgetPaused = Utils.getPreferences().getBoolean(WIDGET_PAUSED, false);
            TransitionController transitionController = TransitionService.getTransitionControllers().get(sCurrentWidgetId);
            if (transitionController != null && !isWidgetPaused) {
                transitionController.play();
            }
            sVideoRunning = false;
        }
    };

    /**
     * Subclasses pass their own class and their package controller, which fix the broadcast target
     * and the adapter service for every widget they draw.
     */
    protected AbstractWidgetLGProvider(Class<? extends AbstractWidgetLGProvider> subclass, Class<? extends AbstractPackageController> packageController) {
        mPackageController = packageController;
        mSubclass = subclass;
    }

    /**
     * Called when the first widget of this provider is placed. It attaches the local receivers so
     * that badge, settings, terms and video-close events reach the widgets.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "===> onEnabled");
        mContext = context;
        registerLocalReceivers(mContext);
    }

    /**
     * During a video the custom actions are skipped, but super.onReceive still runs. Standard
     * widget broadcasts such as update, delete and disable therefore still reach onUpdate,
     * onDeleted and onDisabled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "===> onReceive - Action: " + action);
        mContext = context;
        if (sVideoRunning) {
            Log.d(TAG, "Widget paused - video is running");
            super.onReceive(mContext, intent);
        } else {
            // Button intents carry the widget id. A broadcast without it gives
            // INVALID_APPWIDGET_ID, and the controller lookup then finds nothing.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            TransitionController transitionController = TransitionService.getTransitionControllers().get(appWidgetId);

            switch (action) {
                case PREVIOUS_SLIDE_ACTION:
                    onPreviousSlideClick(appWidgetId, transitionController);
                    break;

                case NEXT_SLIDE_ACTION:
                    onNextSlideClick(appWidgetId, transitionController);
                    break;

                case SLIDE_TRANSITION_PAUSE_ACTION:
                    onPauseClick(appWidgetId, transitionController);
                    break;

                case BANNER_ACTION:
                    onBannerClick(intent, appWidgetId);
                    break;

                case "SETTINGS_ACTION":
                    onSettingsClick(appWidgetId);
                    break;

                case SHOW_NOTIFICATIONS_ACTION:
                    onPushButtonClick(appWidgetId);
                    break;

                // A system update broadcast is first checked for this app's WIDGET_ACTION extra.
                // super.onReceive below still calls onUpdate when the intent also carries
                // EXTRA_APPWIDGET_IDS.
                case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                    updateWidget(intent);
                    break;
            }

            super.onReceive(mContext, intent);
        }
    }

    /**
     * Redraws each listed widget with no view change and records its id. It arms the
     * package-timeout and click-sender alarms. It then applies the terms gate: before acceptance,
     * only the disclaimer notification is posted, not the terms screen.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "===> onUpdate");
        mContext = context;
        PackageTimeoutWatcher.launchAlarm(mContext);
        // Needed before startClickSenderAlarm, which calls the controller when no alarm is armed.
        if (mClickSenderController == null) {
            mClickSenderController = new ClickSenderController(mContext);
        }
        startClickSenderAlarm();

        for (int widgetId : appWidgetIds) {
            configureWidget(widgetId, "");
            sWidgetIds.add(widgetId);
        }

        SharedPreferences sharedPreferences = Utils.getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.getBoolean("TERMS_ACCEPTED", false)) {
            boolean widgetDisabled = sharedPreferences.getBoolean("WIDGET_DISABLED", false);
            boolean lastBannerReceiverEnabled = sharedPreferences.getBoolean("LAST_BANNER_ENABLED", false);
            // Restores the banner receiver when a single widget is placed after the last one was
            // removed while the receiver was on. For example, onDisabled stored
            // LAST_BANNER_ENABLED true and WIDGET_DISABLED true, so this turns BANNER_ENABLED back
            // on and clears WIDGET_DISABLED.
            if (appWidgetIds.length == 1 && lastBannerReceiverEnabled && widgetDisabled) {
                editor.putBoolean("LAST_BANNER_ENABLED", true);
                editor.putBoolean("BANNER_ENABLED", true);
                editor.putBoolean("WIDGET_DISABLED", false);
                editor.commit();
                Log.d(TAG, "onUpdate - Banner receiver enabled!");

                // Sends the changed banner-receiver state to the server and reloads any widget
                // whose transition controller is missing.
                callChangePermissionPost();
                checkTransitionControllers();
            }
        } else {
            callTermsAndConditions(false);
        }
        super.onUpdate(mContext, appWidgetManager, appWidgetIds);
    }

    /**
     * Acts only when no tracked widget ids remain. It saves whether the banner receiver was on
     * into LAST_BANNER_ENABLED for onUpdate to restore, turns the receiver off, reports the change
     * and stops the transition service.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "===> onDisabled, sWidgetIds:" + sWidgetIds.size());
        SharedPreferences sharedPreferences = Utils.getPreferences();
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        if (sWidgetIds.size() <= 0) {
            boolean isBannerReceiverEnabled = sharedPreferences.getBoolean("BANNER_ENABLED", false);
            prefsEditor.putBoolean("LAST_BANNER_ENABLED", isBannerReceiverEnabled);
            prefsEditor.putBoolean("BANNER_ENABLED", false);
            prefsEditor.putBoolean("WIDGET_DISABLED", true);
            prefsEditor.commit();
            Log.d(TAG, "onDisabled - Banner receiver disable!");

            callChangePermissionPost();
            boolean isTransitionServiceRunning = Utils.isServiceRunning(TransitionService.class);
            if (isTransitionServiceRunning) {
                Log.d(TAG, "onDisabled - Stop TransitionService!");
                Intent intent = new Intent(context, TransitionService.class);
                context.stopService(intent);
            }
        }
    }

    /**
     * Drops each deleted id from the tracked set and cancels and removes that widget's controller,
     * so no slideshow keeps running for a widget that is gone. When the set becomes empty, the
     * click-sender alarm is cancelled.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "===> onDeleted");
        for (int id : appWidgetIds) {
            // The int is boxed to an Integer, so this removes the value; Set has no index-based
            // remove.
            sWidgetIds.remove(id);
            TransitionController transitionController = TransitionService.getTransitionControllers().get(id);
            if (transitionController != null) {
                transitionController.cancel();
                TransitionService.getTransitionControllers().remove(id);
            }
        }

        if (sWidgetIds != null && sWidgetIds.size() == 0) {
            // The system may deliver this to a new provider instance, so the controller is made
            // here as in onUpdate.
            if (mClickSenderController == null) {
                mClickSenderController = new ClickSenderController(context);
            }
            mClickSenderController.cancelClickSenderAlarm();
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Unlike onUpdate, a press before the terms are accepted opens the terms screen at once.
     */
    private void onSettingsClick(int appWidgetId) {
        boolean isTermsAccepted = Utils.getPreferences().getBoolean("TERMS_ACCEPTED", false);
        if (isTermsAccepted) {
            launchSettingsActivity(mContext, appWidgetId);
        } else {
            callTermsAndConditions(true);
        }
    }

    private void onPushButtonClick(int appWidgetId) {
        boolean isTermsAccepted = Utils.getPreferences().getBoolean("TERMS_ACCEPTED", false);
        if (isTermsAccepted) {
            callPushActivity(appWidgetId);
        } else {
            callTermsAndConditions(true);
        }
    }

    /**
     * On Android N and later, the whole widget is rebuilt through configureWidget with "PAUSE",
     * which toggles the controller there. Earlier versions only partly update the pause button. In
     * both paths the button is dimmed to alpha 150 when pausing and restored to 255 when playing.
     */
    private void onPauseClick(int appWidgetId, TransitionController transitionController) {
        if (transitionController != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configureWidget(appWidgetId, "PAUSE");
            } else {
                RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), getWidgetLayout());
                if (!transitionController.isPaused()) {
                    remoteViews.setInt(R.id.widget_main_ib_pause_button, "setImageAlpha", 150);
                    transitionController.pause();
                } else {
                    remoteViews.setInt(R.id.widget_main_ib_pause_button, "setImageAlpha", 255);
                    transitionController.play();
                }
                AppWidgetManager.getInstance(mContext).partiallyUpdateAppWidget(appWidgetId, remoteViews);
            }
        } else {
            onTransitionControllerIsNull(appWidgetId);
        }
    }

    /**
     * Reads the server ids that the clicked slide item supplies, each defaulting to 0. It opens
     * the banner and records the click only when both banner and slide are still stored; otherwise
     * it only logs.
     */
    private void onBannerClick(Intent intent, int appWidgetId) {
        long pkgServerId = intent.getLongExtra("PACKAGE_ID", 0L);
        long bannerServerId = intent.getLongExtra("BANNER_ID", 0L);
        long slideServerId = intent.getLongExtra("SLIDE_ID", 0L);

        SlideDAO slideDAO = new SlideDAO();
        BannerDAO bannerDao = new BannerDAO();
        Slide slide = slideDAO.getSlideByServerId(slideServerId);
        Banner banner = bannerDao.getBannerByServerId(bannerServerId);

        if (banner != null && slide != null) {
            Log.d(TAG, "Banner url: " + banner.getUrl());
            // A video banner opens the popup only when it is the slide's sole banner. A video
            // banner on a slide with several banners falls through to the URL branch, since its
            // type is not APP.
            if (banner.getType() == BannerType.VIDEO.getValue() && slide.getBannersList().size() == 1) {
                launchVideoPopup(banner, intent.getSourceBounds(), appWidgetId);
            } else {
                if (banner.getType() == BannerType.APP.getValue()) {
                    launchAppIntent(banner);
                } else {
                    launchUrlIntent(banner);
                }
            }

            if (mClickSenderController == null) {
                mClickSenderController = new ClickSenderController(mContext);
            }
            // The click is stored first, and then the controller is asked to send any pending
            // clicks.
            Click click = new Click(bannerServerId, slideServerId, pkgServerId);
            mClickSenderController.saveClick(click);
            mClickSenderController.checkIfHaveClickToSent();
            FlurryUtils.logBannerClick(click);
        } else {
            Log.d(TAG, "Banner deleted - Banner Server ID: " + bannerServerId);
        }
    }

    private void onPreviousSlideClick(int appWidgetId, TransitionController transitionController) {
        if (transitionController != null) {
            transitionController.showPrevious();
        } else {
            onTransitionControllerIsNull(appWidgetId);
        }
    }

    private void onNextSlideClick(int appWidgetId, TransitionController transitionController) {
        if (transitionController != null) {
            transitionController.showNext();
        } else {
            onTransitionControllerIsNull(appWidgetId);
        }
    }

    /**
     * Handles an update broadcast that names a widget and a view action (for example SHOW_NEXT,
     * SHOW_PREVIOUS or PAUSE). The widget is redrawn only if its id belongs to this provider
     * class, so one size's provider never draws another size's widget with the wrong layout. A
     * missing WIDGET_ID reads as 0.
     */
    private void updateWidget(Intent intent) {
        Bundle bundle = intent.getExtras();
        String action = bundle.getString("WIDGET_ACTION");
        int widgetId = bundle.getInt("WIDGET_ID");

        if (action != null) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
            ComponentName cn = new ComponentName(mContext, mSubclass);
            int[] ids = mgr.getAppWidgetIds(cn);
            for (int id : ids) {
                if (id == widgetId) {
                    configureWidget(widgetId, action);
                    return;
                }
            }
        }
    }

    /**
     * Pauses the widget's slideshow and blocks further widget actions until the video closes. It
     * records whether the user had already paused it, so the close receiver knows whether to
     * resume. The clicked item's screen bounds are passed to the popup activity.
     */
    private void launchVideoPopup(Banner banner, Rect rect, int appWidgetId) {
        TransitionController transitionController = TransitionService.getTransitionControllers().get(appWidgetId);
        sCurrentWidgetId = appWidgetId;
        sVideoRunning = true;
        if (transitionController != null) {
            SharedPreferences prefs = Utils.getPreferences();
            SharedPreferences.Editor edit = prefs.edit();
            if (transitionController.isPaused()) {
                edit.putBoolean(WIDGET_PAUSED, true);
            } else {
                edit.putBoolean(WIDGET_PAUSED, false);
                transitionController.pause();
            }
            edit.commit();
        } else {
            onTransitionControllerIsNull(appWidgetId);
        }

        Intent intent = new Intent(mContext, VideoPopupActivity.class);
        intent.putExtra("video_bottom", rect.bottom);
        intent.putExtra("video_right", rect.right);
        intent.putExtra("video_left", rect.left);
        intent.putExtra("video_top", rect.top);
        intent.putExtra("video_url", banner.getUrl());
        intent.putExtra("short_url", banner.getShortUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mContext.startActivity(intent);
    }

    /**
     * An existing broadcast PendingIntent with this action, component and request code 0 counts as
     * an armed alarm, because FLAG_NO_CREATE returns null instead of creating one. Only when none
     * exists is the controller asked to start the alarm.
     */
    private void startClickSenderAlarm() {
        boolean isAlarmUp = false;
        Intent clickSenderIntent = new Intent(mContext, WidgetAlarmsReceiver.class);
        clickSenderIntent.setAction("CLICK_SENDER_ACTION");
        if (PendingIntent.getBroadcast(mContext, 0, clickSenderIntent, PendingIntent.FLAG_NO_CREATE) != null) {
            isAlarmUp = true;
        }

        if (!isAlarmUp) {
            mClickSenderController.startClickSenderAlarm(ClickSenderController.CLICK_SENDER_INTERVAL);
        }
    }

    /**
     * Arms a wake-up alarm that fires CHECK_USER_INFO_ACTION every 86400000 ms, which is 24 hours.
     * The first run is one full day after now. The same FLAG_NO_CREATE check avoids arming it
     * twice.
     */
    private static void startCheckUserInfAlarm(Context context) {
        AlarmManager alarmManager;
        PendingIntent userInfoPendingIntent;
        int CHECK_USER_INFO_ALARM_FREQUENCY = 86400000;
        Intent intent = new Intent(context, WidgetAlarmsReceiver.class);
        intent.setAction("CHECK_USER_INFO_ACTION");
        boolean isAlarmUp = (PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_NO_CREATE) != null);
        if (!isAlarmUp) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long triggerTimer = System.currentTimeMillis() + CHECK_USER_INFO_ALARM_FREQUENCY;
            Intent intentCreate = new Intent(context, WidgetAlarmsReceiver.class);
            intentCreate.setAction("CHECK_USER_INFO_ACTION");
            userInfoPendingIntent = PendingIntent.getBroadcast(context, 0, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTimer, CHECK_USER_INFO_ALARM_FREQUENCY, userInfoPendingIntent);
        }
    }

    /**
     * Tells every widget of one provider class that its slide container's data changed, so the
     * remote adapter reloads the slides.
     */
    private static void notifyUpdates(Class<? extends AbstractWidgetLGProvider> subclass) {
        Context context = WidgetApplication.getInstance().getApplicationContext();
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, subclass);
        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widget_main_vf_container);
    }

    /**
     * The layout resource the subclass draws. configureWidget also stores it per widget id so that
     * static code can later find it.
     */
    public abstract int getWidgetLayout();

    /**
     * Clears the video flag and reloads slide data for the widgets of every registered provider
     * class. It is synchronized on the class, so concurrent callers run one after another.
     */
    public static synchronized void notifyUpdates() {
        Log.d(TAG, "notifyUpdates");
        sVideoRunning = false;
        for (Class<? extends AbstractWidgetLGProvider> provider : sSubclasses) {
            notifyUpdates(provider);
        }
    }

    /**
     * true opens the terms screen now, for a direct button press. false only posts the reminder
     * notification, as onUpdate does when a widget is placed.
     */
    private void callTermsAndConditions(boolean showTerms) {
        if (showTerms) {
            mNotificationHelper.clearNotification();
            Intent intent = createTermsIntent(mContext);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            showDisclaimerNotification(mContext);
        }
    }

    /**
     * Posts the "please accept the terms" notification that opens the terms screen, and arms the
     * reminder that posts it again while the terms stay not accepted.
     */
    public static void showDisclaimerNotification(Context context) {
        mNotificationHelper.clearNotification();
        mNotificationHelper.showNotification(context.getString(R.string.app_name),
                context.getString(R.string.please_accept_terms), createTermsIntent(context));
        DisclaimerNotificationReceiver.scheduleDisclaimerNotification(context);
    }

    /**
     * The action set from the current time makes each terms intent differ from earlier ones under
     * Intent.filterEquals. A PendingIntent built from it therefore does not match an older one.
     */
    private static Intent createTermsIntent(Context context) {
        Intent intent = new Intent(context, CheckPermissionsActivity.class);
        intent.putExtra("already_accepted", false);
        intent.putExtra("app", context.getString(R.string.app_name));
        intent.setAction(Long.toString(System.currentTimeMillis()));
        return intent;
    }

    /**
     * Logs every placed widget id per provider to help trace the missing controller, then reloads
     * all widgets' slide data through notifyUpdates.
     */
    private void onTransitionControllerIsNull(int appWidgetId) {
        Log.e(TAG, "<> TransitionController is NULL - WidgetID: " + appWidgetId);
        for (Class<? extends AbstractWidgetLGProvider> provider : sSubclasses) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
            ComponentName cn = new ComponentName(mContext, provider);
            final int[] appWidgetIds = mgr.getAppWidgetIds(cn);
            for (int id : appWidgetIds) {
                Log.e(TAG, "\t > widgetID: " + id + " - Provider: " + provider.getSimpleName());
            }
        }
        AbstractWidgetLGProvider.notifyUpdates();
    }

    private void launchUrlIntent(Banner banner) {
        String url = banner.getUrl();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void launchAppIntent(Banner banner) {
        // The package name follows a four-character prefix in the banner URL
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(banner.getUrl().substring(4));
        // When no launch intent is found, the app's store details page is opened instead, through
        // a market URI.
        if (intent == null) {
            String url = "market://details?id=" + banner.getUrl().substring(4);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    /**
     * The widget id is passed both as an extra and in the KEY_ID preference. commit writes it
     * synchronously, so the preference is set before the activity starts.
     */
    private static void launchSettingsActivity(Context context, int appWidgetId) {
        Intent settingsIntent = new Intent(context, WidgetLGSettingsActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.putExtra("KEY_ID", appWidgetId);

        SharedPreferences.Editor editor = Utils.getPreferences().edit();
        editor.putInt("KEY_ID", appWidgetId);
        editor.commit();
        context.startActivity(settingsIntent);
        Log.d(TAG, "==>click launchSettingsActivity");
    }

    /**
     * The first press opens RegisterActivity and flips first_time_saving to false. Later presses
     * open PushActivity and zero the badges on all widgets. The stored count is reset in both
     * cases, and the widget id is saved for the push screens.
     */
    private void callPushActivity(int appWidgetId) {
        SharedPreferences prefs = Utils.getPreferences();
        boolean firstTime = prefs.getBoolean("first_time_saving", true);
        Intent notificationsIntent;
        if (firstTime) {
            prefs.edit().putBoolean("first_time_saving", false).apply();
            notificationsIntent = new Intent(mContext, RegisterActivity.class);
        } else {
            notificationsIntent = new Intent(mContext, PushActivity.class);
            updateNewNotificationNumber(mContext, 0);
        }
        prefs.edit().putInt("new_notification_key", 0).apply();
        prefs.edit().putInt("com.lge.push.activities.WIDGET_ID", appWidgetId).apply();
        notificationsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(notificationsIntent);
        Log.d(TAG, "==:appWidgetId:" + appWidgetId);

    }

    /**
     * Gathers the ids of all placed widgets of every provider class, then partly updates only the
     * badge views. Each widget's layout comes from getLayoutId, so the update matches the layout
     * the widget was drawn with.
     */
    public static void updateNewNotificationNumber(Context context, int number) {
        Log.d(TAG, "<> updateNewNotificationNumber, number:" + number);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        List<Integer> widgetIds = new ArrayList<>();

        for (Class<? extends AbstractWidgetLGProvider> provider : sSubclasses) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, provider);
            final int[] appWidgetsId = mgr.getAppWidgetIds(cn);
            for (int id : appWidgetsId) {
                widgetIds.add(id);
            }
        }

        for (int widgetId : widgetIds) {
            Log.d(TAG, "<> updateNewNotificationNumber, widgetId:" + widgetId);
            RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(widgetId));
            rv.setTextViewText(R.id.widget_main_tv_new_notifications, formatCountNumber(number, rv));
            appWidgetManager.partiallyUpdateAppWidget(widgetId, rv);
        }
    }

    /**
     * Counts 1 to 99 are shown as is. 100 or more shows "+99"; for example, 150 gives "+99". Zero
     * or below hides the count, shows the arrow and returns "0". The visibility changes are
     * written into the given RemoteViews.
     */
    private static String formatCountNumber(int number, RemoteViews remoteViews) {
        String formattedCount;
        if (number > 0) {
            formattedCount = number < 100 ? String.valueOf(number) : "+99";
            remoteViews.setViewVisibility(R.id.widget_main_ib_notifications_arrow, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_main_tv_new_notifications, View.VISIBLE);
        } else {
            formattedCount = "0";
            remoteViews.setViewVisibility(R.id.widget_main_ib_notifications_arrow, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_main_tv_new_notifications, View.GONE);
        }
        return formattedCount;
    }

    /**
     * Each receiver is unregistered before it is registered. LocalBroadcastManager keeps one entry
     * per registration, so repeated calls would otherwise deliver each event more than once. Here
     * a missing integration_prefs_key counts as on. The GCM task is rescheduled on every call.
     */
    public static void registerLocalReceivers(Context context) {
        Log.d(TAG, "==> registerLocalReceivers");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.unregisterReceiver(mSettingsReceiver);
        localBroadcastManager.unregisterReceiver(mTermsResultReceiver);
        localBroadcastManager.unregisterReceiver(mCloseVideoReceiver);

        localBroadcastManager.registerReceiver(mSettingsReceiver, new IntentFilter("com.lge.advertisementwidget.OPEN_SETTINGS"));
        localBroadcastManager.registerReceiver(mTermsResultReceiver, new IntentFilter("TERMS_RESULT"));
        localBroadcastManager.registerReceiver(mCloseVideoReceiver, new IntentFilter("video_closed"));

        boolean isIntegration = Utils.getPreferences().getBoolean("integration_prefs_key", true);
        if (isIntegration) {
            localBroadcastManager.unregisterReceiver(mMessageReceiver);
            localBroadcastManager.unregisterReceiver(mNewMessageReceiver);
            localBroadcastManager.registerReceiver(mMessageReceiver, new IntentFilter(PushService.NEW_NOTIFICATION));
            localBroadcastManager.registerReceiver(mNewMessageReceiver, new IntentFilter("open_pusher"));
        }
        registerGcmTaskServices();
    }

    /**
     * Builds the full widget view: the slide adapter, the background chosen for this widget, the
     * button PendingIntents, the badge and an optional view action. It then replaces the widget's
     * views and stores the layout used under "widget_id_" plus the id, for example "widget_id_42".
     */
    private void configureWidget(int appWidgetId, String action) {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), getWidgetLayout());
        Intent serviceIntent = new Intent(mContext, mPackageController);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI is used as its data so that intents for different widget ids are
        // not equal under filterEquals, which ignores extras. Otherwise the system could serve one
        // adapter to all widgets.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_main_vf_container, serviceIntent);

        SharedPreferences sharedPreferences = Utils.getPreferences();
        String[] arrayColors = mContext.getResources().getStringArray(R.array.default_color_choice_values);
        // The background color is stored under the widget id as a string key, with the first
        // default color as the fallback. Utils.getColors maps that color to the layout that is
        // inflated into the background frame.
        int background = sharedPreferences.getInt(String.valueOf(appWidgetId), Color.parseColor(arrayColors[0]));
        HashMap<Integer, Integer> imageMap = Utils.getColors(mContext);

        RemoteViews bg = new RemoteViews(mContext.getPackageName(), imageMap.get(background));
        // The old background is removed first, so redraws do not stack background layouts.
        remoteViews.removeAllViews(R.id.widget_background);
        remoteViews.addView(R.id.widget_background, bg);

        PendingIntent pendingIntentValue = createPendingIntent(appWidgetId, NEXT_SLIDE_ACTION, mSubclass);
        remoteViews.setOnClickPendingIntent(R.id.widget_main_ib_next_button, pendingIntentValue);

        pendingIntentValue = createPendingIntent(appWidgetId, PREVIOUS_SLIDE_ACTION, mSubclass);
        remoteViews.setOnClickPendingIntent(R.id.widget_main_ib_previous_button, pendingIntentValue);

        pendingIntentValue = createPendingIntent(appWidgetId, SLIDE_TRANSITION_PAUSE_ACTION, mSubclass);
        remoteViews.setOnClickPendingIntent(R.id.widget_main_ib_pause_button, pendingIntentValue);

        pendingIntentValue = createPendingIntent(appWidgetId, "SETTINGS_ACTION", mSubclass);
        remoteViews.setOnClickPendingIntent(R.id.widget_main_ib_settings, pendingIntentValue);

        // Here a missing integration_prefs_key counts as off, which hides both badge views.
        boolean isIntegration = sharedPreferences.getBoolean("integration_prefs_key", false);
        if (isIntegration) {
            pendingIntentValue = createPendingIntent(appWidgetId, SHOW_NOTIFICATIONS_ACTION, mSubclass);
            remoteViews.setOnClickPendingIntent(R.id.widget_main_tv_new_notifications, pendingIntentValue);
            remoteViews.setOnClickPendingIntent(R.id.widget_main_ib_notifications_arrow, pendingIntentValue);
            int number = sharedPreferences.getInt("new_notification_key", 0);
            remoteViews.setTextViewText(R.id.widget_main_tv_new_notifications, formatCountNumber(number, remoteViews));
        } else {
            remoteViews.setViewVisibility(R.id.widget_main_tv_new_notifications, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_main_ib_notifications_arrow, View.GONE);
        }

        // Clicks on slide items arrive as BANNER_ACTION broadcasts. onBannerClick reads
        // PACKAGE_ID, BANNER_ID and SLIDE_ID from each item's fill-in extras.
        pendingIntentValue = createPendingIntent(appWidgetId, BANNER_ACTION, true, mSubclass);
        remoteViews.setPendingIntentTemplate(R.id.widget_main_vf_container, pendingIntentValue);

        // An empty action, as passed by onUpdate, leaves the container on its current slide and
        // the pause button unchanged.
        switch (action) {
            case "SHOW_NEXT":
                remoteViews.showNext(R.id.widget_main_vf_container);
                break;

            case "SHOW_PREVIOUS":
                remoteViews.showPrevious(R.id.widget_main_vf_container);
                break;

            case "PAUSE":
                TransitionController transitionController = TransitionService.getTransitionControllers().get(appWidgetId);
                if (!transitionController.isPaused()) {
                    remoteViews.setInt(R.id.widget_main_ib_pause_button, "setImageAlpha", 150);
                    transitionController.pause();
                } else {
                    remoteViews.setInt(R.id.widget_main_ib_pause_button, "setImageAlpha", 255);
                    transitionController.play();
                }
                break;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        SharedPreferences.Editor editor = Utils.getPreferences().edit();
        editor.putInt(WIDGET_ID_PREFIX + appWidgetId, getWidgetLayout());
        editor.commit();
    }

    /**
     * Draws a widget the launcher has just placed, as onUpdate does, for the configuration screens.
     */
    public static void configureRemoteViews(Context context, int appWidgetId,
                                            Class<? extends AbstractPackageController> packageController,
                                            Class<? extends AbstractWidgetLGProvider> provider) {
        try {
            // newInstance needs an accessible no-argument constructor in the provider class. If it
            // fails, the error is logged and the widget stays undrawn. No lifecycle callback has
            // run on this instance, so its context and controller are set by hand.
            AbstractWidgetLGProvider widgetProvider = provider.newInstance();
            widgetProvider.mContext = context;
            widgetProvider.mPackageController = packageController;
            widgetProvider.configureWidget(appWidgetId, "");
            sWidgetIds.add(appWidgetId);
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "configureRemoteViews - " + e.getMessage());
        }
    }

    /**
     * Redraws a widget whose slides start over, so its buttons show the slideshow running.
     */
    public static void startTransition(Context context, int appWidgetId) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (Class<? extends AbstractWidgetLGProvider> provider : sSubclasses) {
            for (int id : mgr.getAppWidgetIds(new ComponentName(context, provider))) {
                if (id == appWidgetId) {
                    try {
                        // mPackageController is left as the new instance's constructor set it.
                        // Only the context is assigned before drawing.
                        AbstractWidgetLGProvider widgetProvider = provider.newInstance();
                        widgetProvider.mContext = context;
                        widgetProvider.configureWidget(appWidgetId, "");
                    } catch (InstantiationException | IllegalAccessException e) {
                        Log.e(TAG, "startTransition - " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Builds a button broadcast to the given provider with request code 0 and FLAG_UPDATE_CURRENT.
     * The data URI, made from the intent itself, keeps each widget-and-action pair distinct.
     * Without it, buttons of different widgets would share one PendingIntent and the last widget
     * id written would win.
     */
    private PendingIntent createPendingIntent(int appWidgetId, String action, Class<? extends AbstractWidgetLGProvider> subclass) {
        return createPendingIntent(appWidgetId, action, false, subclass);
    }

    private PendingIntent createPendingIntent(int appWidgetId, String action, boolean useTemplate, Class<? extends AbstractWidgetLGProvider> subclass) {
        Intent intent = new Intent(mContext, subclass);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        if (useTemplate) {
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        }
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends the banner-receiver state to the server on an AsyncTask background thread, keeping the
     * network call off the main thread.
     */
    public static void callChangePermissionPost() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                BannerReceiverPost bannerReceiverPost = new BannerReceiverPost();
                bannerReceiverPost.createAsyncPost();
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
     * For each placed widget without a controller, it reloads all widgets' slide data through
     * notifyUpdates, once per such widget. It also clears the video flag.
     */
    public static void checkTransitionControllers() {
        Log.d(TAG, "checkTransitionControllers");
        sVideoRunning = false;
        for (Class<? extends AbstractWidgetLGProvider> provider : sSubclasses) {
            Context context = WidgetApplication.getInstance().getApplicationContext();
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, provider);
            final int[] widgetIds = mgr.getAppWidgetIds(cn);
            for (int widgetId : widgetIds) {
                TransitionController transitionController = TransitionService.getTransitionControllers().get(widgetId);
                if (transitionController == null) {
                    Log.d(TAG, "Restart TransitionControllers threads");
                    notifyUpdates();
                }
            }
        }
    }

    public static void registerGcmTaskServices() {
        Log.d(TAG, "---> registerTaskServices");
        createGcmTaskSchedule(WidgetTaskService.class, "widget-service");
    }

    /**
     * Any task with the same tag is cancelled, then a one-off task is scheduled. It runs on any
     * network within 0 to 10 seconds, is persisted across reboots, and replaces a pending task
     * with the same tag.
     */
    private static void createGcmTaskSchedule(Class<? extends GcmTaskService> taskServiceClass, String taskTag) {
        Log.d(TAG, "\t--> CreateTaskSchedule > taskTag: " + taskTag);
        GcmNetworkManager.getInstance(WidgetApplication.getInstance().getApplicationContext()).cancelTask(taskTag, taskServiceClass);
        OneoffTask myTask = new OneoffTask.Builder()
                .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                .setExecutionWindow(0, 10)
                .setUpdateCurrent(true)
                .setPersisted(true)
                .setService(taskServiceClass)
                .setTag(taskTag)
                .build();
        GcmNetworkManager.getInstance(WidgetApplication.getInstance().getApplicationContext()).schedule(myTask);
    }

    /**
     * Returns the layout configureWidget last stored for the widget, or the small layout if the
     * widget was never drawn through it.
     */
    public static int getLayoutId(int appWidgetId) {
        SharedPreferences prefs = Utils.getPreferences();
        return prefs.getInt(WIDGET_ID_PREFIX + appWidgetId, R.layout.widget_main_small);
    }

}
