package br.com.quadevo.mdm.libs.android.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.models.MDMNewQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;
import br.com.quadevo.mdm.libs.android.core.receivers.QueueReceiver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of calls waiting to be sent, kept as its JSON in the library's preferences.
 */
public final class QueueStorage {

    private static final String KEY_QUEUE = "queue";

    private QueueStorage() {
    }

    /** The stored queue, or a new empty one; never null. */
    public static synchronized MDMNewQueue getQueue(Context context) {
        MDMNewQueue queue = new MDMNewQueue();
        String json = context.getSharedPreferences(UserStorage.PREFERENCES, Context.MODE_PRIVATE).getString(KEY_QUEUE, null);
        if (json != null) {
            try {
                // An unreadable queue is logged and an empty one is returned, so the stored calls
                // are dropped at the next save.
                queue.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                Logger.log(e, "mdm-core", Log.INFO);
            }
        }
        return queue;
    }

    public static synchronized void saveQueue(MDMNewQueue queue, Context context) {
        context.getSharedPreferences(UserStorage.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_QUEUE, queue.toJson().toString()).commit();
    }

    /** Queues a call to the endpoint of urlAlias and starts a send pass. */
    public static void add(Context context, String json, String urlAlias, String method) {
        // Read, add and save run under one lock so that two concurrent adds cannot lose each
        // other's entry. The nested synchronized calls re-enter the same lock.
        synchronized (QueueStorage.class) {
            MDMNewQueue queue = getQueue(context);
            queue.addData(new MDMQueueData(new Date(), json, urlAlias, method));
            saveQueue(queue, context);
        }
        // Broadcast after the lock is released. The receiver reads the saved queue.
        context.sendBroadcast(new Intent(context, QueueReceiver.class));
    }
}
