/*
 * Stores push clicks locally and uploads the unsent ones in batches. Clicks are saved through
 * PushClickDAO. checkIfHaveClickToSent uploads early once 100 are pending, and a repeating alarm
 * that fires PushClickReceiver covers the daily upload. A batch is marked as sent only when the
 * server answers OK, so a failed upload leaves its clicks pending for the next try. Each DAO use
 * is wrapped in open and close.
 */
package com.lge.push.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lge.push.core.PushClickReceiver;
import com.lge.push.dao.PushClickDAO;
import com.lge.push.manager.PushClickPost;
import com.lge.push.manager.PushGenericPost;
import com.lge.push.model.PushClick;

import java.util.List;

public class PushClickController {
    /**
     * Number of pending clicks that triggers an immediate upload instead of waiting for the alarm.
     */
    public static final int CLICK_SENDER_LIMIT = 100;
    /**
     * 86,400,000 ms is 24 hours, the alarm period.
     */
    public static final int CLICK_SENDER_INTERVAL = 86400000;
    /**
     * Server reply that confirms a batch; it is compared after stripping quotes and ignoring case.
     */
    public static final String RESULT_OK = "OK";

    private Context mContext;
    private PushClickDAO mPushClickDAO;

    public PushClickController(Context ctx) {
        mContext = ctx;
        mPushClickDAO = new PushClickDAO(mContext);
    }

    public void checkIfHaveClickToSent() {
        mPushClickDAO.open();
        List<PushClick> clicksNotSent = mPushClickDAO.getPushClickNotSent();
        // With 100 or more pending, the batch is sent and the alarm is restarted, which pushes the
        // next scheduled upload a full day away.
        if (clicksNotSent.size() >= CLICK_SENDER_LIMIT) {
            sendToServer(clicksNotSent);
            startClickSenderAlarm(CLICK_SENDER_INTERVAL);
        }
        mPushClickDAO.close();
    }

    public void savePushClick(PushClick sCPushClick) {
        mPushClickDAO.open();
        mPushClickDAO.saveClick(sCPushClick);
        mPushClickDAO.close();
    }

    public void sendClickToServer() {
        mPushClickDAO.open();
        List<PushClick> clicksNotSent = mPushClickDAO.getPushClickNotSent();
        // An empty list sends nothing, so an alarm with no pending clicks makes no request.
        if (clicksNotSent.size() > 0) {
            sendToServer(clicksNotSent);
        }
        mPushClickDAO.close();
    }

    /**
     * The post is asynchronous, so the captured list is marked as sent in the callback after this
     * method has returned.
     */
    private synchronized void sendToServer(final List<PushClick> clicksNotSent) {
        PushClickPost clickSenderPost = new PushClickPost();
        clickSenderPost.createAsyncPost(
            new PushGenericPost.OnServerResponseListener() {
                @Override
                public void onServerResponse(String serverResultMessage) {
                    // Quotes and surrounding spaces are stripped and case is ignored, so a body of
                    // "ok" in quotes with a trailing space counts. A null or any other body leaves
                    // the clicks unsent.
                    if (serverResultMessage != null && RESULT_OK.equalsIgnoreCase(serverResultMessage.replaceAll("\"", "").trim())) {
                        updateClickAsSent(clicksNotSent);
                    }
                }
            }
        );
    }

    public void checkIfAlarmIsRunning() {
        boolean alarmUp = false;

        Intent clickSenderIntent = new Intent(mContext, PushClickReceiver.class);
        clickSenderIntent.setAction(PushClickReceiver.PUSH_CLICK_ACTION);

        // FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
        // matching pending intent exists. The request code 0 and the action must stay equal to
        // those in startClickSenderAlarm for this match to work.
        PendingIntent alarms = PendingIntent.getBroadcast(mContext, 0,
                clickSenderIntent,
                PendingIntent.FLAG_NO_CREATE);
        if (alarms != null) {
            alarmUp = true;
        }

        if (!alarmUp) {
            startClickSenderAlarm(CLICK_SENDER_INTERVAL);
        }
    }

    /**
     * Updates rows one at a time and also sets the flag on the objects in the given list.
     */
    public void updateClickAsSent(List<PushClick> clicksNotSent) {
        mPushClickDAO.open();
        for (PushClick sPC : clicksNotSent) {
            sPC.setHasSent(true);
            mPushClickDAO.updateClick(sPC);
        }
        mPushClickDAO.close();
    }

    public void startClickSenderAlarm(long delta) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The first firing is delta ms from now in wall-clock time, and later firings repeat every
        // delta; RTC_WAKEUP wakes the device to deliver them.
        long triggerTimer = System.currentTimeMillis() + delta;

        Intent intentCreate = new Intent(mContext, PushClickReceiver.class);
        intentCreate.setAction(PushClickReceiver.PUSH_CLICK_ACTION);
        // FLAG_UPDATE_CURRENT reuses the same pending intent, so setting the alarm again replaces
        // the earlier schedule rather than adding a second one.
        PendingIntent mClickPendingIntent = PendingIntent.getBroadcast(mContext, 0, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTimer, delta, mClickPendingIntent);
    }

    public void cancelClickSenderAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        Intent intentCreate = new Intent(mContext, PushClickReceiver.class);
        intentCreate.setAction(PushClickReceiver.PUSH_CLICK_ACTION);
        PendingIntent mClickPendingIntent = PendingIntent.getBroadcast(mContext, 0, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(mClickPendingIntent);
        // The pending intent is cancelled too, so checkIfAlarmIsRunning finds no alarm and sets it again.
        mClickPendingIntent.cancel();
        // After cancelling, whatever is still pending is uploaded at once.
        sendClickToServer();
    }
}
