/*
 * Sends the stored request queue to the server when a broadcast arrives. onReceive starts a pass
 * only if none is running; processQueue loads the user and queue on a new thread, and
 * sendQueueItems sends the items one at a time, starting each from the previous request's
 * completion. An item goes out only if Wi-Fi is up or it has waited the configured maximum hours,
 * and only once the retry interval since the queue's last failed try has passed. At the end, the
 * stored queue is saved minus the sent items, and the receiver either starts another pass or
 * schedules a retry.
 */
package br.com.quadevo.mdm.libs.android.core.receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.models.MDMNewQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.core.services.QueueJobService;

import br.com.quadevo.mdm.libs.android.core.ConfigManager;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.QueueStorage;
import br.com.quadevo.mdm.libs.android.core.UserStorage;
import br.com.quadevo.mdm.libs.android.core.network.HttpClient;
import br.com.quadevo.mdm.libs.android.core.network.ResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "CanBeFinal", "ConstantConditions"})
public class QueueReceiver extends BroadcastReceiver {

    // Static, so it is shared by every receiver instance. It is set in onReceive and cleared on
    // each path that ends a pass: no user, empty queue, nothing sent, or an exception on the
    // worker thread; while passes keep sending items it stays set.
    private static Boolean syncRunning = false;
    // Context from the latest onReceive, kept for the worker thread and the HTTP callbacks that
    // run after onReceive returns.
    private Context context;

    private Context getAppContext() {
        return context.getApplicationContext();
    }

    // True only when a Wi-Fi network info exists and is connected; false when the connectivity
    // service is unavailable.
    @SuppressLint("MissingPermission")
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi != null && mWifi.isConnected();
        }

        return false;
    }

    private void processQueue() {

        new Thread() {
            @Override
            public void run() {
                try {
                    MDMUser user = UserStorage.getUser(getAppContext());
                    // Without a stored user there are no endpoints to resolve URLs from, so the
                    // pass ends.
                    if (user == null) {
                        syncRunning = false;
                        return;
                    }

                    // Collects each item whose request succeeded; the one list is shared by the
                    // whole chain of sends.
                    final List<MDMQueueData> sentItems = new ArrayList<>();

                    MDMNewQueue queue = QueueStorage.getQueue(getAppContext());

                    // With no queue or an empty one the pass ends here.
                    if (queue != null && !queue.getData().isEmpty()) {

                        // Wi-Fi state is read once per pass and applied to every item.
                        boolean wifiActivated = isWifiConnected(getAppContext());

                        // Starts at the first item with no retry or last-try date yet, gated by
                        // the last-try date saved by the previous pass.
                        sendQueueItems(queue.getData(), sentItems, 0, wifiActivated, null, null, queue.getDateLastTry(),
                            new QueueSendCallback() {
                                @Override
                                public void onQueueProcessed(List<MDMQueueData> processed, List<MDMQueueData> sentItems, Date retryDate, Date lastTryDate) {

                                    MDMNewQueue newQueue = new MDMNewQueue();
                                    // Null when no item failed or was held back, so the next pass
                                    // is not held by the retry interval.
                                    newQueue.setDateLastTry(lastTryDate);

                                    boolean anySent = false;
                                    // The stored queue is read again rather than reusing the sent
                                    // list; an entry stays unless its id matches a sent item.
                                    // Example: stored A, B, C with A and C sent leaves only B, and
                                    // since something was sent another pass follows.
                                    for (MDMQueueData oldItem : QueueStorage.getQueue(getAppContext()).getData()) {
                                        boolean hasSent = false;
                                        for (MDMQueueData sentItem : sentItems) {
                                            if (sentItem.getId().equals(oldItem.getId())) {
                                                hasSent = true;
                                                break;
                                            }
                                        }

                                        if (!hasSent) {
                                            newQueue.addData(oldItem);
                                        } else {
                                            anySent = true;
                                        }
                                    }

                                    QueueStorage.saveQueue(newQueue, getAppContext());

                                    if (anySent) {
                                        // The flag stays set and a fresh pass runs; any retry date
                                        // from this pass is not scheduled, and the loop ends when
                                        // a pass sends nothing.
                                        processQueue();
                                    } else {
                                        if (retryDate != null)
                                            scheduleRetry(retryDate);

                                        syncRunning = false;
                                    }
                                }
                            });
                    } else {
                        syncRunning = false;
                    }
                } catch (Exception e) {
                    syncRunning = false;
                    Logger.log(e, "mdm-core", Log.INFO);
                }
            }
        }.start();
    }

    // retryDate and lastTryDate carry the first failure's dates along the chain; dateLastQueueTry
    // is the same stored date for every item.
    private void sendQueueItems(final List<MDMQueueData> queue, final List<MDMQueueData> sentItems, final int position,
                                final boolean wifiActivated, final Date retryDate, final Date lastTryDate,
                                final Date dateLastQueueTry, final QueueSendCallback callback) {

        // Assumes position is within the list; the caller never passes an empty queue.
        final MDMQueueData queueItem = queue.get(position);

        // Deadline after which an item is sent even without Wi-Fi: an item queued at 10:00 with a
        // 24-hour maximum wait qualifies from 10:00 the next day. If the item is not sent, this
        // date becomes its retry date.
        Calendar maxAgeDate = Calendar.getInstance();
        maxAgeDate.setTime(queueItem.getDate());
        maxAgeDate.add(Calendar.HOUR_OF_DAY, ConfigManager.getQueueMaxWaitHours(getAppContext()));

        boolean networkWorked = wifiActivated;

        if (!networkWorked) {
            if (maxAgeDate.getTime().compareTo(new Date()) <= 0) {
                networkWorked = true;
            }
        }

        if (networkWorked) {
            // A previous failed try holds every item until the retry interval ends: with a last
            // try at 09:00 and a 2-hour interval, at 10:30 the item is held and the retry date
            // becomes 11:00.
            if (dateLastQueueTry != null) {

                Calendar queueTryDate = Calendar.getInstance();
                queueTryDate.setTime(dateLastQueueTry);
                queueTryDate.add(Calendar.HOUR_OF_DAY, ConfigManager.getQueueRetryIntervalHours(getAppContext()));

                if (queueTryDate.getTime().compareTo(new Date()) > 0) {
                    networkWorked = false;
                    maxAgeDate.setTime(queueTryDate.getTime());
                }
            }
        }

        if (networkWorked) {

            // The URL comes from the stored user's endpoints by the item's alias, so it reflects
            // the endpoints saved at send time.
            String url = UserStorage.getUser(context).getEndpoints().getUrlByAlias(queueItem.getUrlAlias(), context);
            String json = queueItem.getJson();
            HttpClient.HttpMethod httpMethod = HttpClient.HttpMethod.fromName(queueItem.getMethod());
            // Non-empty after the request means it failed.
            StringBuilder errorCodes = new StringBuilder();

            HttpClient.request(getAppContext(), json, url, httpMethod, new ResponseListener() {

                @Override
                public void onSuccess(JSONObject response) {
                    sentItems.add(queueItem);
                }

                @Override
                public void onError(int code) {
                    errorCodes.append(code);
                }

                @Override
                public void onComplete() {
                    Date newRetryDate = retryDate;
                    Date newLastTryDate = lastTryDate;
                    // Only the first failing item sets the dates: retry at that item's deadline,
                    // last try now; later failures keep them.
                    if (errorCodes.length() > 0 && retryDate == null) {
                        newRetryDate = maxAgeDate.getTime();
                        newLastTryDate = new Date();
                    }

                    // Checks if the last item was processed to get out of the recursion
                    if (queue.size() == position + 1) {
                        callback.onQueueProcessed(queue, sentItems, newRetryDate, newLastTryDate);
                    } else {
                        sendQueueItems(queue, sentItems, position + 1, wifiActivated, newRetryDate, newLastTryDate, dateLastQueueTry, callback);
                    }
                }
            });
        } else {

            // Sending is not allowed now: stops here and reports when to retry
            if (retryDate == null) {
                // The first held item ends the chain, so later items are not tried in this pass;
                // with no earlier failure, retry at this item's deadline and record now as the
                // last try.
                callback.onQueueProcessed(queue, sentItems, maxAgeDate.getTime(), new Date());
            } else {
                callback.onQueueProcessed(queue, sentItems, retryDate, lastTryDate);
            }
        }
    }

    // On Lollipop and above a job for QueueJobService runs at the retry time; below that an alarm
    // delivers a broadcast to this receiver. Any failure is only logged.
    private void scheduleRetry(Date retryDate) {
        try {
            Calendar newDate = Calendar.getInstance();
            newDate.setTime(retryDate);

            Intent deliverBroadcast = new Intent(getAppContext(), QueueReceiver.class);
            // The request code is the retry time in milliseconds cut to an int, so alarms for
            // different retry times get different pending intents.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getAppContext(), (int)newDate.getTimeInMillis(), deliverBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)getAppContext().getSystemService(Context.ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ComponentName serviceName = new ComponentName(context, QueueJobService.class);
                // Delay in milliseconds from now; a retry date already passed runs at once.
                long timeInMillis = Math.max(0, newDate.getTimeInMillis() - new Date().getTime());

                // A fixed job id, so scheduling again replaces the pending retry job instead of
                // adding another.
                JobInfo.Builder jobBuilder = new JobInfo.Builder(0, serviceName);
                jobBuilder.setMinimumLatency(timeInMillis);
                // Equal minimum latency and deadline make the job run at the retry time regardless
                // of other constraints.
                jobBuilder.setOverrideDeadline(timeInMillis);

                JobScheduler jobScheduler = (JobScheduler)getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(jobBuilder.build());

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, newDate.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, newDate.getTimeInMillis(), pendingIntent);
            }

        } catch (Exception e) {
            Logger.log(e, "mdm-core", Log.INFO);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // A broadcast that arrives during a pass is dropped, not queued; the running pass rereads
        // storage when it ends.
        if (!syncRunning) {
            syncRunning = true;
            processQueue();
        }
    }

    // Called once at the end of a chain with the list that was walked, the items sent, the retry
    // date (null when nothing failed or was held back) and the last-try date to save.
    public interface QueueSendCallback {
        void onQueueProcessed(List<MDMQueueData> processedItems, List<MDMQueueData> sentItems, Date retryDate, Date lastTryDate);
    }
}
