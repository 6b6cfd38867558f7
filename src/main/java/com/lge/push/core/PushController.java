/*
 * Coordinates the push flow as a lazily created singleton. It registers the device with GCM
 * through the config set by setConfig, turns incoming message bundles into stored Message records,
 * and then either shows notifications or queues a download. storeMessage records the bundle's
 * MESSAGE_HASH in shared static state, and showNotification reads it to choose between posting all
 * pending messages and handing one message to FileManager. Construction needs PusherApplication to
 * be initialized and links this controller back into the FileManager singleton.
 */
package com.lge.push.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lge.gcm.client.core.GCMConfig;
import com.lge.gcm.client.core.GCMRegister;
import com.lge.gcm.client.core.GCMRequest;
import com.lge.push.R;
import com.lge.push.application.PusherApplication;
import com.lge.push.dao.MessageDAO;
import com.lge.push.manager.FileManager;
import com.lge.push.model.Message;
import com.lge.push.util.PermissionsUtils;

public class PushController {
    private static final String LOG_TAG = "PUSH_CONTROLLER";

    static PushController mController;
    /**
     * Static and overwritten by each bundle that passes the key check in storeMessage; it is null
     * when that bundle had no MESSAGE_HASH.
     */
    private static String mMessageHash = null;
    private PushConfig mConfig;
    private GCMRegister mGcmRegister;
    private GCMRequest mGcmRequest;
    private MessageDAO mMessageDAO;
    private PushNotification mNotification;
    private final FileManager mFileManager;

    public static PushController getInstance() {
        if (mController == null) {
            mController = new PushController();
        }
        return mController;
    }

    public void setConfig(PushConfig config){
        this.mConfig = config;
    }
    public PushConfig getConfig() {
        return this.mConfig;
    }

    private PushController() {
        Context context = PusherApplication.getInstance().getApplicationContext();
        mGcmRegister = new GCMRegister(context);
        mMessageDAO = new MessageDAO(context);
        mNotification = new PushNotification();
        mGcmRequest = new GCMRequest(context);
        mFileManager = FileManager.getInstance();
        // FileManager gets its reference back to this controller before any download can start.
        mFileManager.setPushController(this);
    }

    public void register() {
        // Uses mConfig without a null check, so setConfig must be called first; the accessors
        // below log and return a default instead. Nothing happens when the device is already
        // registered.
        if (!mGcmRegister.isRegistered(mConfig.getProjectNumber())) {
            Context context = PusherApplication.getInstance().getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            mGcmRegister.registerClient(mConfig, false);
            // PUSH_ENABLE_REGISTER is stored as the inverse of whether every permission is
            // accepted: true when any is missing, false when all are granted.
            if (PermissionsUtils.allPermissionsIsAccept(context))
                prefsEditor.putBoolean("PUSH_ENABLE_REGISTER", false);
            else
                prefsEditor.putBoolean("PUSH_ENABLE_REGISTER", true);

            prefsEditor.commit();
        }
    }

    public String updateUserInformation(GCMConfig config) {
        String status = "";

        // With a null config the request is skipped and "" is returned.
        if ((config != null)) {
            String gcmId = mGcmRegister.getRegistrationId(config.getProjectNumber());
            status = mGcmRequest.updateUserInformation(config, gcmId);
        } else {
            Log.e(LOG_TAG, "Error in updateUserInformation - GCMConfig is NULL");
        }

        return status;
    }

    public boolean clientIsRegistered() {
        boolean registered = false;

        if (mConfig != null) {
            registered = mGcmRegister.isRegistered(mConfig.getProjectNumber());
        } else {
            Log.e(LOG_TAG, "Error in clientIsRegistered - GCMConfig is NULL");
        }

        return registered;
    }

    public String getGcmId() {
        String gcmId = "";

        if (mConfig != null) {
            gcmId = mGcmRegister.getRegistrationId(mConfig.getProjectNumber());
        } else {
            Log.e(LOG_TAG, "Error in getGcmId - GCMConfig is NULL");
        }

        return gcmId;
    }

    public void notifyApplication(Message... messages) {
        if (messages != null) {
            Context appContext = PusherApplication.getInstance().getApplicationContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Reads the default preference file, not the package one. A missing key counts as
            // enabled, so notifications show until the user turns them off.
            boolean showNotification = sharedPref.getBoolean(appContext.getString(R.string.enable_notifications_key), true);

            if (showNotification) {
                mNotification.show(messages);
            }
        } else {
            Log.e(LOG_TAG, "Error: INVALID GCM_MESSAGE");
        }
    }

    public Message storeMessage(Bundle bundle, PushService pushService) {
        Message message = null;
        if (bundle != null) {
            // All four keys must be present; a bundle missing any of them is logged and yields
            // null.
            if (bundle.containsKey("MESSAGE_ID") && bundle.containsKey("TITLE") && bundle.containsKey("DESCRIPTION") && bundle.containsKey("URL")) {
                mMessageDAO.open();
                // Double-quote characters are removed, so a MESSAGE_ID sent as a quoted 42 parses
                // as 42.
                String messageId = bundle.getString("MESSAGE_ID").replaceAll("\"", "");
                String title = bundle.getString("TITLE").replaceAll("\"", "");
                String description = bundle.getString("DESCRIPTION").replaceAll("\"", "");
                String url = bundle.getString("URL").replaceAll("\"", "");
                String imagePath = "";
                mMessageHash = bundle.getString("MESSAGE_HASH");

                // An ID already in the database is logged, and nothing new is created.
                if (mMessageDAO.getMessage(Integer.parseInt(messageId)) != null) {
                    Log.e(LOG_TAG, "Message already exists");
                } else {
                    // The description is not checked, so an empty one is accepted; the image path
                    // starts empty and the last argument is 0.
                    if (isValidParam(messageId) && isValidParam(title) && isValidParam(url)) {
                        try {
                            message = mMessageDAO.createMessage(Integer.parseInt(messageId), title, description, url, imagePath, 0);
                            // The new message joins the shared PushService.sMessages list, which
                            // the service then persists.
                            PushService.sMessages.add(message);
                            pushService.storeNotificationMessages();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    mMessageDAO.close();
                }
            } else {
                Log.e(LOG_TAG, "Error: Message params missed...");
            }
        } else {
            Log.e(LOG_TAG, "Error: PushController > storeMessage > bundle == GCM_MESSAGE is NULL");
        }
        return message;
    }

    public void showNotification(Message message) {
        // When the last stored bundle had no hash, every pending message in sMessages is posted
        // and the message argument goes unused; with a hash, only this message goes on to the
        // download path.
        if (mMessageHash == null) {
            notifyMessages(PushService.sMessages.toArray(new Message[PushService.sMessages.size()]));
        } else {
            notifyMessage(message, mMessageHash);
        }
    }

    public void notifyMessages(Message[] messages) {
        Context context = PusherApplication.getInstance().getApplicationContext();
        notifyApplication(messages);

        //BROADCAST MESSAGE TO MAIN ACTIVITY
        Intent intentUpdate = new Intent("update_messages");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentUpdate);

        //BROADCAST NOTIFICATION TO SPLASH SCREEN
        Intent intent = new Intent(PushService.NEW_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // NEW_NOTIFICATION is sent twice: once locally within the process and once as a system
        // broadcast.
        context.sendBroadcast(intent);
    }

    public void notifyMessage(Message message, String hash) {
        Context context = PusherApplication.getInstance().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        hash = hash.replaceAll("\"", "");
        // The hash is saved under the message's hash key only the first time. A key that already
        // holds a non-empty value means the message was seen before, so no second download is
        // queued. The message is queued before the preference is applied and before startDownload
        // runs.
        if (sharedPref.getString(message.getHashKey(), "").equals("")) {
            prefsEditor.putString(message.getHashKey(), hash);
            mFileManager.addDownloadToQueue(message);
            prefsEditor.apply();
            mFileManager.startDownload();
        }
    }

    public Class<? extends Activity> getMainActivityClass() {
        // Returns whatever activity PushNotification currently opens, which is PushActivity unless
        // it was replaced.
        return mNotification.getMessageActivity();
    }

    private boolean isValidParam(String value) {
        return (value != null && !value.isEmpty());
    }

    public PushNotification getPushNotification() {
        return mNotification;
    }

    public void setFlurryActive(boolean active) {
        Context context = PusherApplication.getInstance().getApplicationContext();
        // PREFS_NAME equals the package name after initialize, so this writes to the same file as
        // the package-preference reads above.
        SharedPreferences prefs = context.getSharedPreferences(PusherApplication.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PusherApplication.FLURRY_ENABLE, active);
        editor.commit();
    }

    public void setupFlurry(String key){
        Context context = PusherApplication.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PusherApplication.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is only stored; nothing in this class reads it back.
        editor.putString("flurry_api_key", key);
        editor.commit();
    }
}
