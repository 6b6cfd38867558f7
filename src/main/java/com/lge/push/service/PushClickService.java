/*
 * Handles a tapped push notification on a background worker thread: the click intent's extras
 * carry a message action, and onHandleIntent records the click before launching a target. Web and
 * video actions open a browser view or VideoPopupActivity and return, while an app action, an
 * unknown action or a missing action ends in the main activity that PushController names. Every
 * launch copies the click extras forward where it passes them on and adds NEW_TASK, which Android
 * requires when starting an activity from a service context.
 */
package com.lge.push.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lge.push.activities.VideoPopupActivity;
import com.lge.push.core.PushController;
import com.lge.push.dao.MessageDAO;
import com.lge.push.model.Message;
import com.lge.push.model.MessageAction;
import com.lge.push.util.FlurryUtils;

public class PushClickService extends IntentService {
    public PushClickService() {
        super(PushClickService.class.getSimpleName());
    }

    private void startAppActivity(Intent clickIntent) {
        Intent startAppActivity = new Intent(this, PushController.getInstance().getMainActivityClass());
        startAppActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if(clickIntent.getExtras() != null)
            startAppActivity.putExtras(clickIntent.getExtras());
        startActivity(startAppActivity);
    }

    private void startVideoActivity(Intent clickIntent) {
        Intent startVideoActivity = new Intent(this, VideoPopupActivity.class);
        startVideoActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        Bundle extras = clickIntent.getExtras();
        if (extras != null) {
            startVideoActivity.putExtras(extras);
        }
        startActivity(startVideoActivity);
    }

    private void openWebUrl(Intent clickIntent) {
        // The click extras must be present here; if no "URL" string is found, nothing is opened.
        String url = clickIntent.getExtras().getString("URL");

        if (url != null) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            Intent openWeb = new Intent(Intent.ACTION_VIEW);
            openWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            openWeb.setData(Uri.parse(url));
            startActivity(openWeb);
        }
    }

    // Logs the click and, except for app actions, marks the stored message as read.
    private void reportMessageClick(Bundle bundle, String action) {
        if (bundle.containsKey("MESSAGE_ID")) {
            // When a MESSAGES array is present, every message in it is logged, but none is looked
            // up in the database or marked read; MESSAGE_ID only decides whether this method does
            // anything.
            if (bundle.containsKey("MESSAGES")) {
                Message[] arrayMessages = (Message[]) bundle.get("MESSAGES");
                if (arrayMessages != null) {
                    for (Message message : arrayMessages) {
                        FlurryUtils.logPushClick(this, message);
                    }
                }

            } else {
                int messageId = bundle.getInt("MESSAGE_ID");
                MessageDAO messageDatabase = new MessageDAO(this);
                // A missing row skips both logging and the update, yet the DAO is still closed
                // afterwards.
                Message message = messageDatabase.getMessage(messageId);
                if (message != null) {
                    FlurryUtils.logPushClick(this, message);
                    // App-action clicks leave the message unread; web and video clicks set the
                    // read flag to 1 and write the message back.
                    if (!MessageAction.APP_ACTION.toString().equals(action)) {
                        message.setIsReaded(1);
                        messageDatabase.updateMessage(message);
                    }
                }
                messageDatabase.close();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent clickIntent) {
        Bundle extras = clickIntent.getExtras();
        // Without a MESSAGE_ACTION entry this is null, which matches none of the branches below,
        // so the main activity opens.
        String action = extras.getString("MESSAGE_ACTION");

        // This branch has no return, so after reporting the click it falls through to
        // startAppActivity below.
        if (MessageAction.APP_ACTION.toString().equals(action)) {
            reportMessageClick(extras, action);
        } else if (MessageAction.WEB_ACTION.toString().equals(action)) {
            reportMessageClick(extras, action);
            openWebUrl(clickIntent);
            return;
        } else if (MessageAction.VIDEO_ACTION.toString().equals(action)) {
            reportMessageClick(extras, action);
            startVideoActivity(clickIntent);
            return;
        }
        startAppActivity(clickIntent);
    }

}
