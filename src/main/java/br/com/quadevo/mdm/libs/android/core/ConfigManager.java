package br.com.quadevo.mdm.libs.android.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.quadevo.mdm.libs.android.appbehavior.services.SyncJobService;
import br.com.quadevo.mdm.libs.android.core.models.MDMEndpoints;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.core.network.HttpClient;
import br.com.quadevo.mdm.libs.android.core.network.ResponseListener;
import br.com.quadevo.mdm.libs.android.core.services.ConfigJobService;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The remote configuration: the queue's waiting rules and the endpoints, fetched from the CONFIG
 * endpoint by the periodic config job. After each boot it schedules the config and installed-apps
 * sync jobs again.
 *
 * The answer reads {"queueMaxWaitHours": 24, "queueRetryIntervalHours": 1, "endpoints": {...}},
 * every key optional; the endpoints have the keys of MDMEndpoints.
 */
public final class ConfigManager {

    /**
     * Fixed ids: scheduling with the same id again replaces the job instead of adding a second
     * one.
     */
    public static final int CONFIG_JOB_ID = 0x4D444D01;
    public static final int SYNC_JOB_ID = 0x4D444D02;

    private static final String KEY_MAX_WAIT = "queueMaxWaitHours";
    private static final String KEY_RETRY_INTERVAL = "queueRetryIntervalHours";
    private static final String KEY_ENDPOINTS = "endpoints";
    private static final int DEFAULT_MAX_WAIT_HOURS = 24;
    private static final int DEFAULT_RETRY_INTERVAL_HOURS = 1;
    private static final long CONFIG_PERIOD_MS = TimeUnit.HOURS.toMillis(24);
    private static final long SYNC_PERIOD_MS = TimeUnit.HOURS.toMillis(24);

    private ConfigManager() {
    }

    /** Hours a queued call waits for Wi-Fi before it is sent on any network. */
    public static int getQueueMaxWaitHours(Context context) {
        return preferences(context).getInt(KEY_MAX_WAIT, DEFAULT_MAX_WAIT_HOURS);
    }

    /** Hours after a failed send before the queue is tried again. */
    public static int getQueueRetryIntervalHours(Context context) {
        return preferences(context).getInt(KEY_RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL_HOURS);
    }

    /** Schedules the library's periodic jobs again, as the system drops them at reboot. */
    public static void onBoot(Context context) {
        schedule(context, CONFIG_JOB_ID, ConfigJobService.class, CONFIG_PERIOD_MS);
        schedule(context, SYNC_JOB_ID, SyncJobService.class, SYNC_PERIOD_MS);
    }

    /** Fetches the configuration on a worker thread and stores it; does nothing with no user. */
    public static void updateConfig(Context context) {
        final Context appContext = context.getApplicationContext();
        final MDMUser user = UserStorage.getUser(appContext);
        // With no user or no endpoints yet, there is no address to ask.
        if (user == null || user.getEndpoints() == null) {
            return;
        }
        final String url = user.getEndpoints().getConfig().getConfig(appContext);
        // A worker thread, because HttpClient.request blocks its caller.
        new Thread() {
            @Override
            public void run() {
                // Only success is handled. On a failure or an error, the stored values stay.
                HttpClient.request(appContext, null, url, HttpClient.HttpMethod.GET, new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject config) {
                        saveConfig(appContext, config);
                    }
                });
            }
        }.start();
    }

    private static void saveConfig(Context context, JSONObject config) {
        // Endpoints are saved only when the answer has them and a user exists. They replace the
        // stored endpoints whole, not key by key.
        JSONObject endpoints = config.optJSONObject(KEY_ENDPOINTS);
        MDMUser user = UserStorage.getUser(context);
        if (endpoints != null && user != null) {
            user.setEndpoints(JsonMapper.getGson().fromJson(endpoints.toString(), MDMEndpoints.class));
            UserStorage.saveUser(user, context);
        }

        SharedPreferences.Editor editor = preferences(context).edit();
        // has() is checked first so that a missing key keeps the stored value instead of writing
        // the default. A non-numeric value writes the default.
        if (config.has(KEY_MAX_WAIT)) {
            editor.putInt(KEY_MAX_WAIT, config.optInt(KEY_MAX_WAIT, DEFAULT_MAX_WAIT_HOURS));
        }
        if (config.has(KEY_RETRY_INTERVAL)) {
            editor.putInt(KEY_RETRY_INTERVAL, config.optInt(KEY_RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL_HOURS));
        }
        // commit writes synchronously, so the new values can be read as soon as it returns.
        editor.commit();
    }

    private static void schedule(Context context, int jobId, Class<?> service, long periodMs) {
        // With no scheduler service, nothing is scheduled.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, service))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(periodMs)
                    .build());
        }
    }

    private static SharedPreferences preferences(Context context) {
        // The same file as UserStorage and QueueStorage.
        return context.getSharedPreferences(UserStorage.PREFERENCES, Context.MODE_PRIVATE);
    }
}
