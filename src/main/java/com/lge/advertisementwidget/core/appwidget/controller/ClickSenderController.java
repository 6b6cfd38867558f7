package com.lge.advertisementwidget.core.appwidget.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lge.advertisementwidget.core.post.SendClickPost;
import com.lge.advertisementwidget.database.dao.ClickDAO;
import com.lge.advertisementwidget.model.Click;
import com.lge.advertisementwidget.receiver.WidgetAlarmsReceiver;
import com.lge.push.manager.PushGenericPost;

import java.util.List;

/**
 * Batches stored clicks and posts them once enough are pending, retrying through a daily alarm.
 */
public class ClickSenderController {

    //Limit that the clicks must reach so a post request is created and sent to the server.
    public static final int CLICK_SENDER_LIMIT = 10;

    //OK expected response from the server so the clicks can be marked as sent.
    public static final String RESULT_OK = "OK";

    //Interval that the alarm manager will sleep to retry a send of clicks
    public static final int CLICK_SENDER_INTERVAL = 86400000;

    private ClickDAO mClickDAO;
    private Context mContext;

    public ClickSenderController(Context context) {
        mContext = context;
        mClickDAO = new ClickDAO();
    }

    /**
     * Verify in the database if there is enough clicks stored
     * to create a post request and send to the server
     */
    public void checkIfHaveClickToSent() {
        final List<Click> clicks = mClickDAO.getClickNotSent();

        // Ten or more unsent clicks trigger a send and re-arm the retry alarm; fewer wait for the
        // alarm.
        if (clicks.size() >= CLICK_SENDER_LIMIT) {
            sendToServer(clicks);
            startClickSenderAlarm(CLICK_SENDER_INTERVAL);
        }
    }

    /**
     * Sends the clicks only if there is clicks to be sent
     */
    public void sendClickToServer() {
        List<Click> clicks = mClickDAO.getClickNotSent();

        if (clicks.size() > 0) {
            sendToServer(clicks);
        }
    }

    /**
     * Send the pending clicks to the server
     *
     * @param clicks list to be marked as sent on success
     */
    private synchronized void sendToServer(final List<Click> clicks) {
        SendClickPost clickSenderPost = new SendClickPost();

        clickSenderPost.createAsyncPost(new PushGenericPost.OnServerResponseListener() {


            @Override
            public void onServerResponse(String result) {
                // Quotes are stripped and case ignored, so a reply of "\"ok\" " still counts as
                // OK.
                if (result != null && RESULT_OK.equalsIgnoreCase(result.replaceAll("\"", "").trim())) {
                    updateClickAsSent(clicks);
                }
            }
        });
    }

    /**
     * Called after the server confirm that the click data were received.
     * This method update the lists as "SENT"
     *
     * @param clicks list with the successful data
     */
    public void updateClickAsSent(List<Click> clicks) {
        for (Click click : clicks) {
            click.setHasSent(true);
            mClickDAO.updateClick(click);
        }
    }

    /**
     * Save the click for later send to the server
     *
     * @param click object to be saved
     */
    public void saveClick(Click click) {
        mClickDAO.saveClick(click);
    }

    /**
     * Starts a repeating alarm with the given click sender interval
     */
    public void startClickSenderAlarm(long interval) {
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        long triggerTimer = System.currentTimeMillis() + interval;

        Intent intentCreate = new Intent(mContext, WidgetAlarmsReceiver.class);
        intentCreate.setAction("CLICK_SENDER_ACTION");
        // Same action and request code as in cancelClickSenderAlarm, so both refer to one
        // PendingIntent and re-arming replaces the old alarm.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(mContext, 0, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT);

        // The first trigger is one interval from now, then it repeats every interval.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTimer, interval, clickPendingIntent);
    }

    /**
     * Removes the alarm that watch over the click database.
     * {@link com.lge.advertisementwidget.receiver.WidgetAlarmsReceiver#onReceive}
     */
    public void cancelClickSenderAlarm() {
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        Intent intentCreate = new Intent(mContext, WidgetAlarmsReceiver.class);
        intentCreate.setAction("CLICK_SENDER_ACTION");
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(mContext, 0, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(clickPendingIntent);
        // The pending intent goes too, so a widget placed later finds no alarm and sets it again.
        clickPendingIntent.cancel();
        // Flushes any pending clicks regardless of the limit when the alarm is stopped.
        sendClickToServer();
    }
}
