package com.lge.advertisementwidget.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lge.advertisementwidget.database.dao.ClickDAO;
import com.lge.advertisementwidget.manager.ClickSenderPost;
import com.lge.advertisementwidget.model.Click;
import com.lge.push.manager.PushGenericPost;

import java.util.List;

/**
 * Controller class used in order to handle the clicks with the server.
 */
public class ClickSenderController {
	private Context mContext;
	private ClickDAO mClickDAO;

	public static final int CLICK_SENDER_LIMIT = 10;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
	 */
	public static final int CLICK_SENDER_INTERVAL = 24 * 60 * 60 * 1000;//ONE_DAY
    public static final String RESULT_OK = "OK";
    
	public ClickSenderController(Context mContext) {
		this.mContext = mContext;
		mClickDAO = new ClickDAO();
	}

	/**
	 * Loads all click objects from database that are not sent to server yet.
	 * Also check if the size of the list is inside the limit to send clicks,
	 * then sends click list to server.
	 */
	public void checkIfHaveClickToSent() {
		List<Click> clicksNotSent = mClickDAO.getClickNotSent();
        // Clicks are sent only once at least CLICK_SENDER_LIMIT (10) are pending. Each send also
        // re-arms the daily alarm.
        if (clicksNotSent.size() >= CLICK_SENDER_LIMIT) {
            sendToServer(clicksNotSent);
            startClickSenderAlarm(CLICK_SENDER_INTERVAL);
        }
	}

    /**
     * Loads all click objects from database that are not sent to server yet and send them to server.
     */
    public void sendClickToServer() {
        List<Click> clicksNotSent = mClickDAO.getClickNotSent();
        if (clicksNotSent.size() > 0) {
            sendToServer(clicksNotSent);
        }
    }

    /**
     * Send a list of click to server.
     * @param clicksNotSent List of clicks that will be sent to server.
     */
    private synchronized void sendToServer(final List<Click> clicksNotSent) {
        ClickSenderPost clickSenderPost = new ClickSenderPost();
        clickSenderPost.createAsyncPost(new PushGenericPost.OnServerResponseListener() {

            @Override
            public void onServerResponse(String result) {
                // Quotes and whitespace are stripped, so a JSON string like "\"OK\"" counts as
                // success. Any other reply leaves the clicks unsent so they are retried later.
                if (result != null && RESULT_OK.equalsIgnoreCase(result.replaceAll("\"", "").trim())) {
                    updateClickAsSent(clicksNotSent);
                }
            }
        });
    }

	/**
	 * Set each Click object from list as SENT on database.
	 * @param clicksNotSent List of Click objects to update.
	 */
	public void updateClickAsSent(List<Click> clicksNotSent) {
		for (Click click : clicksNotSent) {
			click.setHasSent(true);
			mClickDAO.updateClick(click);
		}
	}

	/**
	 * Saves a Click object on database.
	 * @param click Click object to be saved.
	 */
	public void saveClick(Click click) {
		mClickDAO.saveClick(click);
	}

	/**
	 * Starts a repeating alarm that broadcasts the click sender action to WidgetAlarmsReceiver.
	 */
	public void startClickSenderAlarm(long clickSenderInterval) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		long triggerTimer = System.currentTimeMillis() + clickSenderInterval;

	    Intent intentCreate = new Intent(mContext, WidgetAlarmsReceiver.class);
	    intentCreate.setAction("CLICK_SENDER_ACTION");
	    
	    // Same action and request code as in cancelClickSenderAlarm, so both resolve to the same
	    // PendingIntent and cancel matches it.
	    PendingIntent mClickPendingIntent = PendingIntent.getBroadcast(mContext, 0, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    // The first fire comes one interval from now, and then it repeats every interval.
	    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTimer, clickSenderInterval, mClickPendingIntent);
	}

	/**
	 * Cancels the click sender alarm and sends the pending clicks to server.
	 */
	public void cancelClickSenderAlarm() {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	    Intent intentCreate = new Intent(mContext, WidgetAlarmsReceiver.class);
	    intentCreate.setAction("CLICK_SENDER_ACTION");
	    PendingIntent mClickPendingIntent = PendingIntent.getBroadcast(mContext, 0, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT);
	    alarmManager.cancel(mClickPendingIntent);
	    // The pending intent goes too, so a widget placed later finds no alarm and sets it again.
	    mClickPendingIntent.cancel();
        // Pending clicks are flushed whatever their count, unlike checkIfHaveClickToSent.
        sendClickToServer();
	}
}
