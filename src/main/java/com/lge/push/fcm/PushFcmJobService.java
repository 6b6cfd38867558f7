package com.lge.push.fcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.lge.gcm.client.network.NetworkState;
import com.lge.push.core.PushController;
import com.lge.push.core.PushNotificationService;
import com.lge.push.model.Message;

import java.util.Locale;

import modules.shared.push.action.ActionType;
import modules.shared.push.context.AppContextHolder;
import modules.shared.push.storage.MessageDatabase;
import modules.shared.push.util.AnalyticsHelper;
import modules.shared.push.util.PushPreferences;
import modules.shared.settings.core.check.PushSettings;

public class PushFcmJobService extends JobService {

    private static PushController pushController;

    protected void handleMessage(JobParameters params) {
        m.a.a.a("handleMessage --> NEW FCM MESSAGE");
        PersistableBundle bundle = params.getExtras();

        // Reloads from disk first, so the list appended below reflects the saved state rather than
        // a stale copy.
        PushNotificationService.loadMessages();

        boolean shouldNotify;
        // With the Wi-Fi-only preference set and no Wi-Fi, the message is dropped without being
        // stored.
        if (PushPreferences.getPreferences().getBoolean("wifi_update_prefs_key", false) && !NetworkState.isWifiConnected()) {
            shouldNotify = false;
        } else {
            shouldNotify = true;
        }

        // These early returns do not call jobFinished, unlike the null-message path below.
        if (!PushSettings.isPushEnabled(getApplicationContext()) || !shouldNotify) {
            return;
        }

        Message message = null;
        MessageWithHash messageWithHash = parseMessage(bundle);
        if (messageWithHash != null) {
            message = messageWithHash.message;
        }

        if (message != null) {
            PushNotificationService.messages.add(message);
            PushNotificationService.saveMessages();

            // Without MESSAGE_ACTION the action falls back to APP_ACTION.
            String action = bundle.containsKey("MESSAGE_ACTION") ? bundle.getString("MESSAGE_ACTION") : String.valueOf(ActionType.APP_ACTION);
            message.setAction(action);

            dispatchMessage(message, messageWithHash.hash);

            AnalyticsHelper.sendEvent("notification", "notification_received",
                String.format(Locale.US, "%s - %s - %s",
                    message.getId(),
                    message.getTitle(),
                    message.getDescription()));
        } else {
            jobFinished(params, false);
        }
    }

    public void dispatchMessage(Message message, String hash) {
        // Without a hash all stored messages are notified together; with one, only this message is
        // notified.
        if(hash == null) {
            pushController.notifyMessages(PushNotificationService.messages.toArray(new Message[PushNotificationService.messages.size()]));
        } else {
            pushController.notifyMessage(message, hash);
        }
    }

    /**
     * Returns null when any required key is missing, when the id is already stored, or when id,
     * title or url are empty.
     */
    public MessageWithHash parseMessage(PersistableBundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("MESSAGE_ID")
                    && bundle.containsKey("TITLE")
                    && bundle.containsKey("DESCRIPTION")
                    && bundle.containsKey("URL")) {
                MessageDatabase databaseStorage = new MessageDatabase(AppContextHolder.getInstance().getContext());
                // Quotes are stripped because values may arrive JSON-quoted, e.g. "\"42\"" becomes
                // "42".
                String id = bundle.getString("MESSAGE_ID").replaceAll("\"", "");
                String title = bundle.getString("TITLE").replaceAll("\"", "");
                String description = bundle.getString("DESCRIPTION").replaceAll("\"", "");
                String url = bundle.getString("URL").replaceAll("\"", "");
                String imageAddress = bundle.getString("s3_bucket_address");
                imageAddress = imageAddress == null ? "" : imageAddress.replaceAll("\"", "");
                String hash = bundle.getString("MESSAGE_HASH");
                // Runs outside the try below, so a non-numeric id throws here and reaches the
                // catch in onStartJob; the database is then left open.
                int idInt = Integer.parseInt(id);

                Message existingMessage = databaseStorage.findMessageById(idInt);
                // The early return here skips close() on the database.
                if (existingMessage != null) {
                    m.a.a.b("Message already exists");
                    return null;
                }

                MessageWithHash messageWithHash = null;
                if (isNonEmpty(id) && isNonEmpty(title) && isNonEmpty(url)) {
                    try {
                        // The empty string and 0 are fixed values for fields the bundle does not
                        // carry.
                        Message message = databaseStorage.createMessage(idInt, title, description, url, "", imageAddress, 0);
                        messageWithHash = new MessageWithHash(message, hash);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                databaseStorage.close();

                return messageWithHash;
            } else {
                m.a.a.b("Error: Message params missed...");
            }
        } else {
            m.a.a.b("Error: PushController > storeMessage > bundle == GCM_MESSAGE is NULL");
        }
        return null;
    }

    // ####################################################
    // ####            Checkers                        ####
    // ####################################################

    private boolean isNonEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    // ####################################################
    // ####            Override Methods                ####
    // ####################################################

    @Override
    public void onCreate() {
        m.a.a.d(">>> onCreate");
        super.onCreate();
        // Sets the shared controller and message file before any job runs, since handleMessage
        // depends on both.
        pushController = PushController.getInstance();
        PushNotificationService.initMessageStorage(this);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        m.a.a.d(">>> onStartJob");
        // Work runs on its own thread; exceptions are logged so a bad message does not crash the
        // process.
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                try{
                    handleMessage(params);
                } catch (Exception e) {
                    m.a.a.c(e);
                }
            }
        });

        thread.start();
        // False means no work is reported pending, even though the thread may still be running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Drops cached hash and id so the same message is not treated as a duplicate if delivered
        // again.
        PersistableBundle extras = params.getExtras();

        if (extras.containsKey("fcm_broadcast_hash")) {
            String hash = extras.getString("fcm_broadcast_hash");
            m.a.a.a("removing hash by parameter: %s", hash);
            FcmMessageCache.broadcastHashes.remove(hash);
        }

        if (extras.containsKey("MESSAGE_ID")) {
            String messageId = extras.getString("MESSAGE_ID");
            m.a.a.a("removing ID: %s", messageId);
            FcmMessageCache.messageIds.remove(messageId);
        }

        return false;
    }

    // ####################################################
    // ####            Private Class                   ####
    // ####################################################

    private class MessageWithHash {

        private Message message;

        private String hash;

        public MessageWithHash(Message message, String hash) {
            this.message = message;
            this.hash = hash;
        }
    }
}
