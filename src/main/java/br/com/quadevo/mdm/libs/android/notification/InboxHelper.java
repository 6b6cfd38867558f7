/*
 * Keeps the inbox as one JSON array under "inbox" in the mdm_notification preferences, queues
 * reports about inbox items through QueueStorage, and holds the inbox screen's appearance in
 * static fields. updateItem and removeItem each read the whole array with getItems, rebuild it and
 * write it back with saveItems while holding the class lock. The track methods share one body with
 * id, campaign and pushset, and differ in endpoint and in the extra fields trackStatus adds.
 */
package br.com.quadevo.mdm.libs.android.notification;

import android.content.Context;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.QueueStorage;
import br.com.quadevo.mdm.libs.android.core.models.MDMEndpoints;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored inbox (its items matched by their data id), the reports of what the user does with
 * them, and the inbox screen's colours and title ("" keeps the theme's).
 */
public final class InboxHelper {

    private static final String PREFERENCES = "mdm_notification";
    private static final String KEY_INBOX = "inbox";

    /**
     * These are held in memory only, so they are "" again after the process restarts, until
     * setAppearance runs.
     */
    private static String statusBarColor = "";
    private static String toolbarColor = "";
    private static String inboxTitle = "";

    private InboxHelper() {
    }

    /** The host's colours ("#RRGGBB") and title for the inbox screen; "" keeps the default. */
    public static void setAppearance(String statusBarColor, String toolbarColor, String inboxTitle) {
        InboxHelper.statusBarColor = statusBarColor;
        InboxHelper.toolbarColor = toolbarColor;
        InboxHelper.inboxTitle = inboxTitle;
    }

    public static String getStatusBarColor() {
        return statusBarColor;
    }

    public static String getToolbarColor() {
        return toolbarColor;
    }

    public static String getInboxTitle() {
        return inboxTitle;
    }

    public static synchronized MDMInboxItem[] getItems(Context context) {
        List<MDMInboxItem> items = new ArrayList<>();
        // A missing key reads as "[]" and gives an empty array; on a parse error the items read
        // before it are still returned.
        String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_INBOX, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                items.add(new MDMInboxItem(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
        return items.toArray(new MDMInboxItem[0]);
    }

    /** Replaces the stored item with the same data id, or adds the item when there is none. */
    public static synchronized void updateItem(MDMInboxItem item, Context context) {
        List<MDMInboxItem> items = new ArrayList<>();
        boolean found = false;
        // The stored order is kept, and the item takes the place of every entry with its id; e.g.
        // stored ids [a, b] with a new b give [a, new b].
        for (MDMInboxItem stored : getItems(context)) {
            if (stored.getData().getId().equals(item.getData().getId())) {
                items.add(item);
                found = true;
            } else {
                items.add(stored);
            }
        }
        // An id not yet stored is appended at the end.
        if (!found) {
            items.add(item);
        }
        saveItems(items, context);
    }

    public static synchronized void removeItem(MDMInboxItem item, Context context) {
        List<MDMInboxItem> items = new ArrayList<>();
        // Every entry with the item's id is dropped; an id that is not stored leaves the array as
        // it was, but it is still written back.
        for (MDMInboxItem stored : getItems(context)) {
            if (!stored.getData().getId().equals(item.getData().getId())) {
                items.add(stored);
            }
        }
        saveItems(items, context);
    }

    public static void trackStatus(MDMData data, MDMInboxItem.Status status, boolean read, Context context) {
        try {
            JSONObject json = report(data);
            // The status goes as its toString text, and read goes as a JSON boolean.
            json.put("status", status.toString());
            json.put("read", read);
            QueueStorage.add(context, json.toString(), MDMEndpoints.NOTIFICATION_INBOX_STATUS, "POST");
        } catch (JSONException e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
    }

    public static void trackRemoval(MDMData data, Context context) {
        try {
            QueueStorage.add(context, report(data).toString(), MDMEndpoints.NOTIFICATION_INBOX_DELETE, "POST");
        } catch (JSONException e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
    }

    public static void trackShare(MDMData data, Context context) {
        try {
            QueueStorage.add(context, report(data).toString(), MDMEndpoints.NOTIFICATION_INBOX_SHARE, "POST");
        } catch (JSONException e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
    }

    /**
     * Builds the fields every inbox report shares; trackStatus adds its own fields to the returned
     * object.
     */
    private static JSONObject report(MDMData data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", data.getId());
        json.put("campaign", data.getCampaign());
        json.put("pushset", data.getPushset());
        return json;
    }

    /**
     * Not synchronized itself; it is only called from updateItem and removeItem, which hold the
     * class lock.
     */
    private static void saveItems(List<MDMInboxItem> items, Context context) {
        JSONArray array = new JSONArray();
        for (MDMInboxItem item : items) {
            array.put(item.toJson());
        }
        // commit writes synchronously, and its result is not checked.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_INBOX, array.toString()).commit();
    }
}
