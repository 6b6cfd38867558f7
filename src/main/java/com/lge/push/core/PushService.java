/*
 * Runs each incoming intent on the background worker thread and either clears the saved push
 * messages or stores and shows a new one. A CLEAR_MESSAGES intent empties the shared static list
 * and rewrites the file. Any other intent passes its extras to PushController, but only when
 * notifications are enabled and the Wi-Fi-only preference is satisfied. The list is serialized to
 * a "messages" file in internal storage and reloaded before each intent. Every intent ends by
 * releasing its wake lock.
 */
package com.lge.push.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.lge.push.application.PusherApplication;
import com.lge.push.model.Message;
import com.lge.push.util.FlurryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class PushService extends IntentService {

    public static final String LOG_TAG = "PushService";

    /**
     * Shared across the app. getNotificationMessages replaces it with a new list object, so a
     * reference taken earlier keeps pointing at the previous list.
     */
    public static ArrayList<Message> sMessages = new ArrayList<Message>();
    public static final String CLEAR_MESSAGES = "CLEAR_MESSAGES";
    public static final String UPDATE_MESSAGES =  "update_messages";
    /**
     * Evaluated when the class loads, so the PusherApplication instance must already exist by
     * then.
     */
    public static final String NEW_NOTIFICATION = PusherApplication.getInstance().getApplicationContext()
            .getPackageName() + ".NEW_NOTIFICATION";

    private static PushController mController;
    private static File mFileMessages;

    public PushService() {
        super("PushMessageService");
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, ">>> onCreate");
        super.onCreate();

        mController = PushController.getInstance();

        // onHandleIntent and both file helpers depend on this field, so it must be set before any
        // intent is handled.
        mFileMessages = new File(getFilesDir(), "messages");

        if (mFileMessages.exists()) {
            getNotificationMessages();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isWifiBlocked = false;
        Log.i(LOG_TAG, ">>> onHandleIntent - ACTION: " + intent.getAction());

        // Reloading here makes the in-memory list match the file before it is cleared or used.
        if (mFileMessages.exists()) {
            getNotificationMessages();
        }

        if ( CLEAR_MESSAGES.equals( intent.getAction() ) ) {

            // When the list is already empty, the file is not rewritten.
            if (sMessages != null && sMessages.size() > 0) {
                sMessages.clear();
                storeNotificationMessages();
            }

        } else {
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            Bundle bundle = intent.getExtras();

            // For example, if the Wi-Fi-only preference is true and the device is on mobile data,
            // the message is dropped and never stored.
            if (prefs.getBoolean("wifi_update_prefs_key", false) && !wifiIsConnected()) {
                isWifiBlocked = true;
            }

            // When the key has never been saved, notifications count as enabled.
            if (prefs.getBoolean("enable_notifications_prefs_key", true) && !isWifiBlocked) {
                Message msg = mController.storeMessage(bundle, this);
                // A null result means nothing was stored, so no notification is shown and nothing
                // is logged.
                if (msg != null) {
                    mController.showNotification(msg);
                    FlurryUtils.logPushReceive(getApplicationContext(), msg);
                }
            }
        }
        // Releases the wake lock PushReceiver took for this intent.
        PushReceiver.completeWakefulIntent(intent);
    }

    private boolean wifiIsConnected() {
        ConnectivityManager conectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo.isConnected();
    }

    /**
     * Carrega a lista de mensagens para o Array
     */
    private synchronized void getNotificationMessages() {

        try {
            ObjectInputStream inStream = new ObjectInputStream(new FileInputStream(mFileMessages));
            // This is an unchecked cast of the single serialized object. If reading fails, the
            // current list stays as it was.
            sMessages = (ArrayList<Message>) inStream.readObject();

        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grava em um arquivo a lista de mensagens
     */
    public synchronized void storeNotificationMessages() {

        try {
            // Overwrites the whole file with the current list.
            ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(mFileMessages));
            outStream.writeObject(sMessages);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
