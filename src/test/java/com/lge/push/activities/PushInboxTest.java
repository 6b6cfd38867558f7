/*
 * Drives the push message inbox screen under Robolectric against three messages written to the
 * database before each test: ids 1 and 3 have links without a scheme and "Sale" in their titles,
 * and id 2 has an https link. open() builds the activity, lets the main looper run, and lays out
 * the list at 480x1600 so its rows exist as child views; row() then finds a row by the text of its
 * message_id view. The tests act on the screen through these rows, then check the database, the
 * started intents, the scheduled alarms and the stub server's recorded requests. The click report
 * is driven by broadcasting the receiver's action directly.
 */
package com.lge.push.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.lge.advertisementwidget.activities.WidgetLGSettingsActivity;
import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Waits;
import com.lge.push.R;
import com.lge.push.core.PushClickReceiver;
import com.lge.push.dao.MessageDAO;
import com.lge.push.dao.PushClickDAO;
import com.lge.push.model.Message;
import com.lge.push.model.PushClick;
import com.lge.push.util.PushClickController;
import com.lge.push.view.MessageAdapter;
import com.lge.push.view.PushRecyclerView;
import com.lge.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushInboxTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Seeds messages 1 to 3. The two "Sale" titles are what the search test expects to match.
        MessageDAO dao = new MessageDAO(app);
        dao.open();
        dao.createMessage(1, "Sale", "Half price", "www.example.com/sale", "", 0);
        dao.createMessage(2, "News", "New phones", "https://example.com/news", "", 0);
        dao.createMessage(3, "Sale again", "Two for one", "www.example.com/two", "", 0);
        dao.close();
    }

    private PushActivity open() {
        ActivityController<PushActivity> controller = Robolectric.buildActivity(PushActivity.class).setup();
        PushActivity activity = controller.get();
        // Runs the work that setup posted to the main thread before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        PushRecyclerView list = activity.findViewById(R.id.recycler_view);
        // Without an explicit measure and layout the list may have no child views for row() to
        // find.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return activity;
    }

    /**
     * Scans only the laid-out children, comparing each row's message_id text with the wanted id.
     * Returns null when no row carries that id.
     */
    private View row(PushActivity activity, int messageId) {
        PushRecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView id = row.findViewById(R.id.message_id);
            if (id.getText().toString().equals(String.valueOf(messageId))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Opens and closes a DAO on every call, so each poll reads the rows currently in the database.
     */
    private List<Message> messages() {
        MessageDAO dao = new MessageDAO(app);
        dao.open();
        List<Message> messages = dao.getAllMessages();
        dao.close();
        return messages;
    }

    /**
     * Clicks stored locally that have not yet been reported to the server.
     */
    private List<PushClick> unsentClicks() {
        PushClickDAO dao = new PushClickDAO(app);
        dao.open();
        List<PushClick> clicks = dao.getPushClickNotSent();
        dao.close();
        return clicks;
    }

    @Test
    public void openingAMessageMarksItReadStoresTheClickAndOpensItsLink() {
        PushActivity activity = open();
        assertEquals(3, ((PushRecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        activity.onClick(row(activity, 2));

        MessageDAO dao = new MessageDAO(app);
        assertTrue(dao.getMessage(2).isReaded());
        assertFalse(dao.getMessage(1).isReaded());
        // Exactly one click must be queued, and it must be for message 2.
        assertEquals(1, unsentClicks().size());
        assertEquals(2, unsentClicks().get(0).getMsgID());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The https link is passed through unchanged, unlike the scheme-less links of messages 1
        // and 3.
        assertEquals("https://example.com/news", browser.getDataString());
    }

    @Test
    public void aLinkWithoutSchemeOpensOverHttpAndTheClickAlarmIsArmed() {
        PushActivity activity = open();

        activity.onClick(row(activity, 1));

        assertEquals("http://www.example.com/sale", shadowOf(activity).getNextStartedActivity().getDataString());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent must target PushClickReceiver, the receiver that later reports
        // the stored clicks.
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PushClickReceiver.class.getName(), tick.getComponent().getClassName());
    }

    @Test
    public void searchShowsMatchingMessagesOrTheNoResultsView() {
        PushActivity activity = open();
        // A bare MenuBuilder lets the test call onCreateOptionsMenu directly and reach the
        // SearchView action view.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // "sale" must match messages 1 and 3, titled "Sale" and "Sale again", which gives 2 items.
        // This only holds if matching ignores case.
        search.setQuery("sale", false);
        PushRecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());

        // A query with no match empties the adapter and swaps the list for the no-results view.
        search.setQuery("nothing like this", false);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_search_results_ll).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aLongPressSelectsAndDeleteRemovesTheSelectedMessages() throws Exception {
        PushActivity activity = open();
        PushRecyclerView list = activity.findViewById(R.id.recycler_view);
        View first = row(activity, 1);
        float x = first.getLeft() + 5;
        float y = first.getTop() + 5;
        // A down event, then two seconds of looper time, then an up at the same point counts as a
        // long press that selects message 1. The later onClick on message 3 then adds it to the
        // selection instead of opening it, giving 2 selected.
        activity.onInterceptTouchEvent(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onInterceptTouchEvent(list, MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
        activity.onClick(row(activity, 3));
        assertEquals(2, ((MessageAdapter) list.getAdapter()).getSelectedItemCount());

        // The action mode is a private field of the activity, so it is read by reflection to drive
        // the delete item.
        ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
        // Delete first asks for confirmation. Pressing the positive button of the latest dialog
        // starts the deletion.
        activity.onActionItemClicked(mode, new RoboMenuItem(R.id.item_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Deletion runs in the background, so the test polls the database and then the adapter.
        // Only message 2 should remain.
        Waits.until("the deletion", () -> messages().size() == 1);
        assertEquals(2, messages().get(0).getId());
        Waits.until("the reloaded list", () -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void leavingTheScreenBeforeADeleteRunsCancelsItAndClosesItsDialog() {
        // Collects the AsyncTask bodies instead of running them, so the delete can be held until
        // the screen has been paused.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<PushActivity> controller = Robolectric.buildActivity(PushActivity.class).setup();
        PushActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Starts the action mode by hand and selects adapter position 0 without any touch events.
        ReflectionHelpers.setField(activity, "mActionMode", activity.startActionMode(activity));
        ((MessageAdapter) ((PushRecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter()).toggleSelection(0);
        activity.onActionItemClicked(ReflectionHelpers.getField(activity, "mActionMode"), new RoboMenuItem(R.id.item_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog that is shown while the delete is pending.
        AlertDialog progress = ReflectionHelpers.getField(activity, "mProgressDialog");
        assertTrue(progress.isShowing());

        // Pausing before the held work runs must cancel the delete. Once the work is released the
        // dialog is gone and all three messages remain, and resuming shows three rows again.
        controller.pause();
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(progress.isShowing());
        assertEquals(3, messages().size());
        controller.resume();
        assertEquals(3, ((PushRecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void aCancelledClickAlarmIsSetAgainWhenTheScreenChecksIt() {
        // checkIfAlarmIsRunning must set the click-sender alarm both on a fresh start and after
        // cancelClickSenderAlarm has removed it.
        PushClickController clicks = new PushClickController(app);
        clicks.checkIfAlarmIsRunning();
        assertTrue(clickAlarmSet());

        clicks.cancelClickSenderAlarm();
        assertFalse(clickAlarmSet());
        clicks.checkIfAlarmIsRunning();

        assertTrue(clickAlarmSet());
    }

    /**
     * True if any scheduled alarm's saved intent carries PUSH_CLICK_ACTION. Alarms without a
     * PendingIntent are skipped.
     */
    private boolean clickAlarmSet() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && PushClickReceiver.PUSH_CLICK_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsAreAskedOfTheWidgetWhichOpensItsSettingsScreen() {
        // A one-element array lets the anonymous receiver record the broadcast intent.
        final Intent[] asked = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked[0] = intent;
            }
        }, new android.content.IntentFilter(PushActivity.OPEN_SETTINGS));
        PushActivity activity = open();

        // The settings item must send OPEN_SETTINGS through the local broadcast manager and start
        // the widget settings activity. The looper is idled because local broadcasts are delivered
        // through a main-thread handler.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(asked[0]);
        assertEquals(WidgetLGSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickAlarmReportsThePendingClicksAndOnlyOkMarksThemSent() throws Exception {
        PushActivity activity = open();
        // Two clicks queue two unsent clicks, for messages 1 and 3.
        activity.onClick(row(activity, 1));
        activity.onClick(row(activity, 3));
        Intent tick = new Intent(app, PushClickReceiver.class).setAction(PushClickReceiver.PUSH_CLICK_ACTION);

        // An "ERROR" answer must leave both clicks unsent. MSG_ID lists each id followed by a
        // semicolon, so ids 1 and 3 give "1;3;".
        server.answer("/pushclick/storage", 200, "\"ERROR\"");
        app.sendBroadcast(tick);
        Waits.until("the refused report", () -> server.requests("/pushclick/storage").size() == 1);
        assertEquals("1;3;", new JSONObject(server.requests("/pushclick/storage").get(0).body).getString("MSG_ID"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, unsentClicks().size());

        // The answer "ok", with its quotes and a trailing space, must count as accepted and mark
        // every queued click as sent.
        server.answer("/pushclick/storage", 200, "\"ok\" ");
        app.sendBroadcast(tick);
        Waits.until("the accepted report", () -> unsentClicks().isEmpty());
    }
}
