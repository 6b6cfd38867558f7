/*
 * Reads the notification extras by fixed keys and reports an opened notification. registerOpen
 * queues one POST through QueueStorage. Then it walks the stored inbox and marks each unread item
 * with the same data id as read, through InboxHelper.updateItem.
 */
package br.com.quadevo.mdm.libs.android.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.QueueStorage;
import br.com.quadevo.mdm.libs.android.core.models.MDMEndpoints;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxItem;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extras a notification's intents carry (its MDMData, or a bare MDMWebView with an inbox flag)
 * and the report of its open.
 */
public final class IntentHelper {

    public static final String EXTRA_DATA = "mdm_data_intent_key";
    public static final String EXTRA_WEB_VIEW = "webview_intent_key";
    public static final String EXTRA_INBOX = "inbox_intent_key";

    private IntentHelper() {
    }

    public static boolean hasNotificationData(Intent intent) {
        // instanceof is false for a missing extra or one of another type. Call this first:
        // getNotificationData's cast gives null for a missing extra and throws for another type.
        return intent.getSerializableExtra(EXTRA_DATA) instanceof MDMData;
    }

    public static MDMData getNotificationData(Intent intent) {
        return (MDMData) intent.getSerializableExtra(EXTRA_DATA);
    }

    public static boolean hasWebView(Intent intent) {
        return intent.getSerializableExtra(EXTRA_WEB_VIEW) instanceof MDMWebView;
    }

    public static MDMWebView getWebView(Intent intent) {
        return (MDMWebView) intent.getSerializableExtra(EXTRA_WEB_VIEW);
    }

    public static boolean isInboxRequested(Intent intent) {
        // A missing flag counts as false.
        return intent.getBooleanExtra(EXTRA_INBOX, false);
    }

    /**
     * Reports the open of a notification (an interaction when action is given) and marks its
     * inbox item read.
     */
    public static void registerOpen(MDMData data, String action, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", data.getId());
            json.put("campaign", data.getCampaign());
            json.put("pushset", data.getPushset());
            // With no action, the key is left out and the report goes to the open endpoint; with
            // an action, it goes to the interaction endpoint.
            if (action != null) {
                json.put("action", action);
            }
            QueueStorage.add(context, json.toString(),
                    action != null ? MDMEndpoints.NOTIFICATION_INTERACTION : MDMEndpoints.NOTIFICATION_OPEN, "POST");
        } catch (JSONException e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }

        // The inbox is still updated when the report could not be built, because the catch above
        // only logs.
        for (MDMInboxItem item : InboxHelper.getItems(context)) {
            if (item.getData().getId().equals(data.getId()) && item.isUnread()) {
                item.setUnread(false);
                // Each updateItem call reads and rewrites the whole stored array again.
                InboxHelper.updateItem(item, context);
            }
        }
    }
}
