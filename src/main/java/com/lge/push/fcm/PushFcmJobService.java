/*
 * Handles each incoming FCM message as a scheduled job. onCreate fetches the PushController and
 * prepares message storage. onStartJob runs handleMessage on a new thread, which reloads the
 * stored list and checks the wifi-only and consent preferences. It then turns the job extras into
 * a Message, rejecting any whose ID is already in the MessageDAO database, appends and saves it,
 * sets its action and passes it to the controller. onStopJob removes the job's hash and message ID
 * from FcmMessageCache.
 */
package com.lge.push.fcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import com.lge.advertisementwidget.util.Utils;
import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;
import com.lge.push.core.PushNotificationService;
import com.lge.push.dao.MessageDAO;
import com.lge.push.model.Message;
import com.lge.push.model.MessageAction;
import com.lge.push.util.FlurryUtils;
import com.lge.push.util.UserInformation;

import timber.log.Timber;

public class PushFcmJobService extends JobService {

    /**
     * The controller is static and set in onCreate, and dispatchMessage relies on it being set.
     */
    private static PushController pushController;

    protected void handleMessage(JobParameters params) {
        Timber.d("handleMessage --> NEW FCM MESSAGE");
        PersistableBundle bundle = params.getExtras();

        // Reloading first means the new message is appended to the stored list rather than to a
        // stale one.
        PushNotificationService.loadMessages();

        boolean shouldNotify;
        SharedPreferences prefs = UserInformation.getPreferences();
        // With the wifi-only setting on and no wifi, the message is dropped: the setting true plus
        // mobile data gives shouldNotify false.
        if (prefs.getBoolean("wifi_update_prefs_key", false) && !Utils.isWifiConnected()) {
            shouldNotify = false;
        } else {
            shouldNotify = true;
        }

        // Push is allowed once the terms are accepted, while the notifications switch is on.
        boolean pushEnabled = prefs.getBoolean(PusherApplication.TERMS_ACCEPTED, false)
                && prefs.getBoolean("enable_notifications_prefs_key", true);
        // Returning here skips parsing, so a blocked message is neither stored nor shown.
        if (!pushEnabled || !shouldNotify) {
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

            // Without MESSAGE_ACTION in the extras, the string form of MessageAction.APP_ACTION is
            // used.
            String action = bundle.containsKey("MESSAGE_ACTION") ? bundle.getString("MESSAGE_ACTION") : String.valueOf(MessageAction.APP_ACTION);
            message.setAction(action);

            dispatchMessage(message, messageWithHash.hash);

            FlurryUtils.logPushReceive(getApplicationContext(), message);
        }
    }

    /**
     * A null hash sends the whole stored list to the controller as an array. Otherwise only this
     * message goes out, tagged with its hash.
     */
    public void dispatchMessage(Message message, String hash) {
        if(hash == null) {
            pushController.notifyMessages(PushNotificationService.messages.toArray(new Message[PushNotificationService.messages.size()]));
        } else {
            pushController.notifyMessage(message, hash);
        }
    }

    /**
     * Returns null when the bundle is null, a required key is missing, the ID is already stored,
     * or the ID, title or URL is empty. The description may be empty and the hash may be absent.
     */
    public MessageWithHash parseMessage(PersistableBundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("MESSAGE_ID")
                    && bundle.containsKey("TITLE")
                    && bundle.containsKey("DESCRIPTION")
                    && bundle.containsKey("URL")) {
                MessageDAO databaseStorage = new MessageDAO(PusherApplication.getInstance().getApplicationContext());
                // Double quotes are stripped from each value, so an ID sent as "42" with its
                // quotes becomes 42 after parseInt below.
                String id = bundle.getString("MESSAGE_ID").replaceAll("\"", "");
                String title = bundle.getString("TITLE").replaceAll("\"", "");
                String description = bundle.getString("DESCRIPTION").replaceAll("\"", "");
                String url = bundle.getString("URL").replaceAll("\"", "");
                String hash = bundle.getString("MESSAGE_HASH");
                // A non-numeric ID throws NumberFormatException from this line, which the catch in
                // onStartJob logs.
                int idInt = Integer.parseInt(id);

                // Duplicates are detected by numeric ID in the database, not by the in-memory
                // list.
                Message existingMessage = databaseStorage.getMessage(idInt);
                if (existingMessage != null) {
                    Timber.e("Message already exists");
                    return null;
                }

                MessageWithHash messageWithHash = null;
                if (isNonEmpty(id) && isNonEmpty(title) && isNonEmpty(url)) {
                    try {
                        // The empty image path and 0 (unread) are fixed values for fields the bundle
                        // does not carry.
                        Message message = databaseStorage.createMessage(idInt, title, description, url, "", 0);
                        // hash comes straight from MESSAGE_HASH and is null when that key is
                        // missing, which later selects the full-list dispatch.
                        messageWithHash = new MessageWithHash(message, hash);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                databaseStorage.close();

                return messageWithHash;
            } else {
                Timber.e("Error: Message params missed...");
            }
        } else {
            Timber.e("Error: PushController > storeMessage > bundle == GCM_MESSAGE is NULL");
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
        Timber.d(">>> onCreate");
        super.onCreate();
        // This must be set before the thread started by onStartJob calls dispatchMessage.
        pushController = PushController.getInstance();
        // Sets the messages file that loadMessages and saveMessages in handleMessage need.
        PushNotificationService.initMessageStorage(this);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Timber.d(">>> onStartJob");
        // Work runs on its own thread; exceptions are logged so a bad message does not crash the
        // process, and the job is finished once the thread is done.
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                try{
                    handleMessage(params);
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    jobFinished(params, false);
                }
            }
        });

        thread.start();
        // True keeps the job running until the thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Called when the system stops the job before jobFinished. It drops this job's broadcast
        // hash and message ID from the FcmMessageCache collections if the extras carry them.
        PersistableBundle extras = params.getExtras();

        if (extras.containsKey("fcm_broadcast_hash")) {
            String hash = extras.getString("fcm_broadcast_hash");
            Timber.d("removing hash by parameter: %s", hash);
            FcmMessageCache.broadcastHashes.remove(hash);
        }

        if (extras.containsKey("MESSAGE_ID")) {
            String messageId = extras.getString("MESSAGE_ID");
            Timber.d("removing ID: %s", messageId);
            FcmMessageCache.messageIds.remove(messageId);
        }

        // False asks the scheduler not to reschedule the stopped job.
        return false;
    }

    // ####################################################
    // ####            Private Class                   ####
    // ####################################################

    private class MessageWithHash {

        /**
         * Pairs the parsed message with its optional MESSAGE_HASH so that handleMessage can pass
         * both to dispatchMessage.
         */
        private Message message;

        private String hash;

        public MessageWithHash(Message message, String hash) {
            this.message = message;
            this.hash = hash;
        }
    }
}
