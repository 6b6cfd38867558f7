/*
 * Keeps the received push messages in one static list shared with other classes, and persists that
 * list by Java serialization to a file named messages in the app's files directory.
 * initMessageStorage must run first, because it sets the file that loadMessages and saveMessages
 * use, and it then loads any stored list. As an intent service it acts only on the CLEAR_MESSAGES
 * action, which empties and saves the list. On Android O and later it also runs in the foreground
 * under a notification channel with no importance.
 */
package com.lge.push.core;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lge.push.application.PusherApplication;
import com.lge.push.model.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PushNotificationService extends IntentService {

    /**
     * Evaluated at class load, so PusherApplication must already hold a context before this class
     * is first touched.
     */
    public static final String newNotificationAction = PusherApplication.getInstance().getApplicationContext().getPackageName() + ".NEW_NOTIFICATION";
    /**
     * This is null until initMessageStorage sets it.
     */
    private static File messagesFile;
    /**
     * loadMessages replaces this list object, so a reference taken before loading keeps pointing
     * at the old list.
     */
    public static List<Message> messages = new ArrayList<>();

    public PushNotificationService() {
        super("PushNotificationService");
    }

    public static synchronized void loadMessages() {
        try {
            if (messagesFile.exists()) {
                // Replaces the whole list with the file's contents. With no file, the current list
                // is kept.
                messages = (ArrayList<Message>) new ObjectInputStream(new FileInputStream(messagesFile)).readObject();
            }
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        }
    }

    public static void initMessageStorage(Context context) {
        messagesFile = new File(context.getFilesDir(), "messages");
        loadMessages();
    }

    public static synchronized void saveMessages() {
        // Writes only when the file already exists, overwriting it with the full list. Otherwise
        // the list stays in memory only.
        if (messagesFile != null && messagesFile.exists()) {
            try {
                new ObjectOutputStream(new FileOutputStream(messagesFile)).writeObject(messages);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String CHANNEL_ID = "NOTI-3";
            NotificationChannelGroup channelGroup = new NotificationChannelGroup("CHANNEL_GROUP_ID_SERVICES", "Services");
            notificationManager.createNotificationChannelGroup(channelGroup);

            // IMPORTANCE_NONE keeps the required foreground notification from being shown to the
            // user.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Push Notification Service", NotificationManager.IMPORTANCE_NONE);
            channel.setGroup("CHANNEL_GROUP_ID_SERVICES");

            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            startForeground(3, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d(">>> onHandleIntent - action: %s", intent.getAction());
        final String action = intent.getAction();

        // Runs on the service's worker thread. Any other action does nothing.
        if ("CLEAR_MESSAGES".equals(action)) {
            messages.clear();
            saveMessages();
        }
    }
}
