/*
 * Shows the stored push messages in a list backed by a local message store, and reloads that list
 * from the store on resume, on local broadcasts, after searches and after deletes. Each reload
 * builds a new adapter instead of updating the old one. A tap on a row marks that message as read,
 * records the click and opens its URL in a browser. A long press starts a contextual selection
 * mode, and its delete action runs a background task behind a progress dialog that can be
 * cancelled. The settings entry either sends a local broadcast carrying the stored widget id or
 * starts a settings activity class, depending on a preference flag.
 */
package com.lge.push.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lge.advertisementwidget.activities.WidgetLGSettingsActivity;
import com.lge.push.R;
import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushService;
import com.lge.push.dao.MessageDAO;
import com.lge.push.model.Message;
import com.lge.push.model.PushClick;
import com.lge.push.util.FlurryUtils;
import com.lge.push.util.PermissionsUtils;
import com.lge.push.util.PushClickController;
import com.lge.push.view.MessageAdapter;
import com.lge.push.view.PushRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * PushActivity, where messages are displayed
 */
public class PushActivity extends Activity implements RecyclerView.OnItemTouchListener, ActionMode.Callback, View.OnClickListener {
    private static final String LOG_TAG = "PushActivity";
    /**
     * Preference key; when it is true, settings requests are sent as a local OPEN_SETTINGS
     * broadcast instead of starting mSettingsActivity.
     */
    public static final String IS_INTEGRATED_PREFS_KEY = "integration_prefs_key";
    public static final String OPEN_SETTINGS = "com.lge.advertisementwidget.OPEN_SETTINGS";
    /**
     * Serves both as the preference key that mWidgetId is read from and as the extra name for the
     * widget id in the settings broadcast.
     */
    public static final String WIDGET_ID = "com.lge.push.activities.WIDGET_ID";
    /**
     * Static, and reassigned in every onCreate from the preference file named after the package;
     * instance methods and dialog callbacks read it.
     */
    protected static SharedPreferences sPrefs;
    /**
     * Non-null only while the contextual selection mode is shown; onClick and onLongPress check it
     * to choose between selecting rows and opening messages.
     */
    private ActionMode mActionMode;
    protected PushRecyclerView mRecyclerView;
    /**
     * Progress dialog created by DeleteTask; it is dismissed in onPostExecute or onCancelled.
     */
    private AlertDialog mProgressDialog;
    /**
     * Query field inside the action bar SearchView, found in onCreateOptionsMenu; it stays null
     * until the menu has been built.
     */
    private TextView mSearchTextView;
    protected int mWidgetId;
    protected MessageDAO mMessageDAO;
    protected MessageAdapter mAdapter;
    private PushClickController mPushClickController;
    private GestureDetectorCompat mGestureDetector;
    /**
     * Last delete task started; onPause and the progress dialog's cancel button check whether it
     * is still running.
     */
    private AsyncTask<Void, Void, Void> mDeleteTask;
    /**
     * Set to the widget settings activity in onCreate; setSettingsActivity can replace it
     * afterwards.
     */
    private Class<? extends Activity> mSettingsActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and to every view
        // created after it.
        this.setTheme(R.style.SearchTheme);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);

        sPrefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
        mSettingsActivity = WidgetLGSettingsActivity.class;

        // Open dialog to enable notifications
        if (!notificationIsEnabled()) {
            // Runs before the default preference values are written below; a missing key counts as
            // enabled, so the dialog appears only after the user has stored false.
            openEnableNotificationsDialog();
        }

        mPushClickController = new PushClickController(this);
        mPushClickController.checkIfAlarmIsRunning();
        // Falls back to 0 when no widget id has been stored.
        this.mWidgetId = PushActivity.sPrefs.getInt(PushActivity.WIDGET_ID, 0);

        // RecyclerView
        this.mRecyclerView = (PushRecyclerView) findViewById(R.id.recycler_view);
        // The empty-ads layout is the placeholder shown when there are no messages; searchMessages
        // may later swap it for the search-results placeholder.
        this.mRecyclerView.setEmptyView(findViewById(R.id.empty_ads_ll));

        //Init locally database management, get messages
        mMessageDAO = new MessageDAO(getApplicationContext());
        mMessageDAO.open();

        List<Message> messageList = mMessageDAO.getAllMessages();
        // The messages are read once here and the DAO is closed straight away; onResume opens it
        // again.
        mMessageDAO.close();

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        this.mRecyclerView.addItemDecoration(itemDecoration);

        // Layout manager and item animator
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Touch Handling
        this.mRecyclerView.addOnItemTouchListener(this);
        // The activity passes every item touch to this detector, which turns single taps and long
        // presses into calls on ClickGestureListener.
        this.mGestureDetector = new GestureDetectorCompat(this, new ClickGestureListener());

        //Add messages to the adapter and show
        this.mAdapter = new MessageAdapter(this, messageList);
        this.mRecyclerView.setAdapter(mAdapter);

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Initialize enable_notifications_prefs_key to true if not set yet
        SharedPreferences.Editor prefsEditor = sPrefs.edit();
        // Defaults are written only for keys that are missing, so earlier user choices are kept;
        // both puts share one editor that is saved with apply.
        if (!sPrefs.contains("enable_notifications_prefs_key")) {
            prefsEditor.putBoolean("enable_notifications_prefs_key", true);
        }

        // Initialize wifi_update_prefs_key to false if not set yet
        if (!sPrefs.contains("wifi_update_prefs_key")) {
            prefsEditor.putBoolean("wifi_update_prefs_key", false);
        }
        prefsEditor.apply();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PusherApplication.getInstance().getApplicationContext());
        // Registered on the application-context manager in onCreate and removed in onDestroy, so
        // ERROR broadcasts are still handled while the activity is paused, unlike
        // mMessageReceiver.
        localBroadcastManager.registerReceiver(mRecyclerViewReceiver, new IntentFilter("ERROR"));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the activity is started from a notification carrying NOTIFY, the message named
            // by MESSAGE_ID is loaded and its click is logged to Flurry; getInt gives 0 if
            // MESSAGE_ID is absent.
            if (extras.containsKey("NOTIFY")) {
                int messageId = extras.getInt("MESSAGE_ID");
                mMessageDAO.open();
                Message message = mMessageDAO.getMessage(messageId);
                mMessageDAO.close();
                FlurryUtils.logPushClick(getApplicationContext(), message);
            }
        }

    }

    /**
     * Set the Activity which could be called when the user wanted to go to settings
     *
     * @param cls Activity to open as settings
     */
    public void setSettingsActivity(Class<? extends Activity> cls) {
        // Takes effect only when called after onCreate, because onCreate sets the default class.
        this.mSettingsActivity = cls;
    }

    private void cleanNotifications() {
        // Sends open_pusher locally, asks PushService to clear its messages through the
        // CLEAR_MESSAGES action, and then cancels every notification posted by this app.
        Intent openPusherIntent = new Intent("open_pusher");
        LocalBroadcastManager.getInstance(this).sendBroadcast(openPusherIntent);

        Intent clearIntent = new Intent(getApplicationContext(), PushService.class);
        clearIntent.setAction("CLEAR_MESSAGES");
        this.getApplicationContext().startService(clearIntent);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Reloads all messages into a fresh adapter and clears notifications; it is registered for
     * update_messages only between onResume and onPause, and onResume also calls it directly with
     * a null intent, which it does not read.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "xx==>onReceive/pusher/mMessageReceiver");

            mMessageDAO.open();
            List<Message> newMessages = mMessageDAO.getAllMessages();
            mMessageDAO.close();

            // Update adapter
            mAdapter = new MessageAdapter(PushActivity.this, newMessages);
            mRecyclerView.setAdapter(mAdapter);

            // Cancel displayed notifications
            cleanNotifications();
        }
    };

    /**
     * Handles ERROR by detaching the list from the root layout, binding a fresh adapter with every
     * message and attaching it again, so the list is rebuilt from scratch.
     */
    private BroadcastReceiver mRecyclerViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mRecyclerView = (PushRecyclerView) findViewById(R.id.recycler_view);
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.activity_main_root);
            // Removal before rebinding means the view is added back as the last child of the root
            // layout in the steps below.
            rl.removeView(mRecyclerView);
            mRecyclerView.setEmptyView(findViewById(R.id.empty_ads_ll));

            mMessageDAO.open();
            List<Message> messageList = mMessageDAO.getAllMessages();
            mMessageDAO.close();
            //Add messages to the adapter and show
            mAdapter = new MessageAdapter(PushActivity.this, messageList);
            mRecyclerView.setAdapter(mAdapter);
            rl.addView(mRecyclerView);
            rl.invalidate();
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onResume() {
        // The DAO opened here is closed in onPause, unless a delete task is running, in which case
        // the task closes it.
        mMessageDAO.open();
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("update_messages"));

        // A direct call refreshes the list at once, because update_messages broadcasts sent while
        // paused had no registered receiver.
        mMessageReceiver.onReceive(this, null);
        this.cleanNotifications();

        Intent clearIntent = new Intent(getApplicationContext(), PushService.class);
        clearIntent.setAction("CLEAR_MESSAGES");
        this.startService(clearIntent);
        // The false argument is passed through to PermissionsUtils as given.
        PermissionsUtils.checkPermissions(this, false);

        // Runs after the full reload above so that a query still in the search field filters the
        // list again rather than leaving every message shown.
        if (mSearchTextView != null && !mSearchTextView.getText().toString().equals("")) {
            searchMessages(mSearchTextView.getText().toString());
        }
    }

    @Override
    protected void onPause() {
        // A running delete is cancelled when the activity pauses: its deletes are rolled back and
        // the task closes the DAO itself when it ends, so the DAO is not closed under it here.
        boolean deleting = this.mDeleteTask != null && this.mDeleteTask.getStatus() == AsyncTask.Status.RUNNING;
        if(deleting){
            this.mMessageDAO.cancelDelete();
            this.mDeleteTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (!deleting) {
            mMessageDAO.close();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = getSharedPreferences(PusherApplication.PREFS_NAME, Context.MODE_PRIVATE);
        // Flurry session calls run only when FLURRY_ENABLED is true in the application preferences
        // and a session already reports as active; onStop applies the same test.
        if (prefs.getBoolean("FLURRY_ENABLED", false) && FlurryAgent.isSessionActive()) {
            FlurryAgent.onStartSession(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences prefs = getSharedPreferences(PusherApplication.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean("FLURRY_ENABLED", false) && FlurryAgent.isSessionActive()) {
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.main, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Looks up the SearchView's internal text field by the platform id search_src_text, so its
        // text can be turned white here and read later by onResume and DeleteTask.
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        mSearchTextView = (TextView) searchView.findViewById(id);
        mSearchTextView.setTextColor(Color.WHITE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour;
                // filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change queries the store again and replaces the adapter.
                searchMessages(newText);
                return false;
            }
        });

        return true;
    }

    /**
     * An empty query loads every message; any other query uses the DAO's filtered lookup. The
     * empty-view choice then follows: no results with an empty query shows the no-ads placeholder,
     * no results for a query such as "sale" shows the search-results placeholder, and a non-empty
     * result sets the no-ads placeholder back as the empty view.
     */
    private void searchMessages(String searchedQuery) {
        mMessageDAO.open();
        List<Message> messageList;
        if (searchedQuery.isEmpty()) {
            messageList = mMessageDAO.getAllMessages();
        } else {
            messageList = mMessageDAO.getAllMessages(searchedQuery);
        }

        if (messageList.isEmpty()) {
            if (searchedQuery.isEmpty()) {
                findViewById(R.id.empty_ads_ll).setVisibility(View.VISIBLE);
                mRecyclerView.setEmptyView(findViewById(R.id.empty_ads_ll));
                findViewById(R.id.empty_search_results_ll).setVisibility(View.GONE);
            } else {
                findViewById(R.id.empty_search_results_ll).setVisibility(View.VISIBLE);
                mRecyclerView.setEmptyView(findViewById(R.id.empty_search_results_ll));
                findViewById(R.id.empty_ads_ll).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.empty_ads_ll).setVisibility(View.VISIBLE);
            mRecyclerView.setEmptyView(findViewById(R.id.empty_ads_ll));
            findViewById(R.id.empty_search_results_ll).setVisibility(View.GONE);
        }

        mAdapter = new MessageAdapter(PushActivity.this, messageList);
        mRecyclerView.setAdapter(mAdapter);
        // The DAO is closed only after the adapter has been built from the list it returned.
        mMessageDAO.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {

            // Same branch as the OK button in openEnableNotificationsDialog: a broadcast with the
            // widget id when integrated, otherwise the settings activity is started.
            if (sPrefs.getBoolean(IS_INTEGRATED_PREFS_KEY, false)) {
                Intent i = new Intent(OPEN_SETTINGS);
                i.putExtra(WIDGET_ID, this.mWidgetId);
                LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(i);
            } else {
                Intent intent = new Intent(this, this.mSettingsActivity);
                this.startActivity(intent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Flips the selection at a position and sets the action mode title to the count plus a
     * singular or plural label, for example "2 " followed by the plural string when two rows are
     * selected. At zero the mode is finished.
     */
    private void toggleSelection(int position) {

        mAdapter.toggleSelection(position);
        String selectedItemsCount = mAdapter.getSelectedItemCount() + " ";
        if (mAdapter.getSelectedItemCount() == 1) {
            selectedItemsCount += this.getString(R.string.message_selected_action_mode);
        } else if (mAdapter.getSelectedItemCount() > 1) {
            selectedItemsCount += this.getString(R.string.message_plural_selected_action_mode);
        } else if (mAdapter.getSelectedItemCount() == 0) {
            // If there is no selected item we finish this mode
            mActionMode.finish();
            mAdapter.clearSelections();
            return;
        }
        mActionMode.setTitle(selectedItemsCount);

    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        getMenuInflater().inflate(R.menu.contextual_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.item_select_all) {
            // Select-all works as a toggle: when every row is already selected it clears them and
            // sets the title to "0 " plus the singular label without finishing the mode.
            if (mAdapter.getSelectedItems().size() == mAdapter.getItemCount()) {
                String selectedItems = "0 " + this.getString(R.string.message_selected_action_mode);
                mActionMode.setTitle(selectedItems);
                mAdapter.clearSelections();
            } else {
                mAdapter.clearSelections();
                // Selections are cleared first so each toggle turns a row on; with three rows the
                // title ends as "3 " plus the plural label.
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    toggleSelection(i);
                }
            }
        } else if (item.getItemId() == R.id.item_delete) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            Context context = getApplicationContext();
            Resources res = context.getResources();
            String message;
            // The singular dialog text is used only when exactly one row is selected.
            if (this.mAdapter.getSelectedItems().size() == 1)
                message = res.getString(R.string.dialog_delete_notification_one);
            else
                message = res.getString(R.string.dialog_delete_notification);
            alertDialog.setMessage(message);

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The task is started before the mode is finished because execute runs
                    // onPreExecute at once on this thread, copying the selected positions before
                    // onDestroyActionMode clears them.
                    mDeleteTask = new DeleteTask().execute();
                    mode.finish(); // Action picked, so close the CAB
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
        return false;
    }

    private boolean notificationIsEnabled() {
        // A missing key counts as enabled.
        return (sPrefs.getBoolean("enable_notifications_prefs_key", true));
    }

    /**
     * Asks the user to turn notifications on; OK leads to settings in the same way as the settings
     * menu item, and Cancel only dismisses.
     */
    protected void openEnableNotificationsDialog() {
        Context context = getApplicationContext();
        Resources res = context.getResources();
        String title = res.getString(R.string.dialog_title);
        String message = res.getString(R.string.dialog_message);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (sPrefs.getBoolean(IS_INTEGRATED_PREFS_KEY, false)) {
                    Intent i = new Intent(OPEN_SETTINGS);
                    i.putExtra(WIDGET_ID, mWidgetId);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                } else {
                    Intent intent = new Intent(PusherApplication.getInstance().getApplicationContext(), mSettingsActivity);
                    startActivity(intent);
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clearing the field lets the next long press start a new selection mode.
        mActionMode = null;
        mAdapter.clearSelections();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Every touch is fed to the gesture detector, but returning false never intercepts, so the
        // rows still receive their own touch events.
        this.mGestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    /**
     * A tap on a row's content either toggles its selection while the mode is active, or marks the
     * message as read (flag 1), saves it, updates the adapter, logs the click, stores a PushClick,
     * calls checkIfHaveClickToSent and opens the URL. A null view, from a tap outside any row, is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (null != view && view.getId() == R.id.push_row_item_content) {
            int idx = mRecyclerView.getChildAdapterPosition(view);
            if (mActionMode != null) {
                toggleSelection(idx);
            } else {

                TextView messageIdView = (TextView) view.findViewById(R.id.message_id);
                Message msg;
                try {
                    // The id is read from the row's message_id text; if that text is not a number,
                    // the exception is caught below and nothing is marked or opened.
                    int messageId = Integer.parseInt(messageIdView.getText().toString());
                    mMessageDAO.open();
                    msg = mMessageDAO.getMessage(messageId);
                    msg.setIsReaded(1);
                    mMessageDAO.updateMessage(msg);
                    mMessageDAO.close();

                    mAdapter.setMessageAsRead(idx, messageId);
                    FlurryUtils.logMessageClick(this.getApplicationContext(), msg);
                    String url = msg.getUrl();
                    PushClick pushClick = new PushClick(messageId, url);
                    mPushClickController.savePushClick(pushClick);
                    mPushClickController.checkIfHaveClickToSent();
                    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                        url = "http://" + url;
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Uses the same application-context manager that registered the receiver in onCreate.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PusherApplication.getInstance().getApplicationContext());
        localBroadcastManager.unregisterReceiver(mRecyclerViewReceiver);
        super.onDestroy();
    }

    /**
     * Turns the gesture detector's single taps and long presses into row actions on the list.
     */
    private class ClickGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The view is null when the tap lands outside every row; onClick ignores that case.
            View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            PushActivity.this.onClick(view);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            // A long press starts selection mode only on a row and only when no mode is active;
            // while a mode is active, taps toggle rows instead.
            if (view != null && PushActivity.this.mActionMode == null) {
                PushActivity.this.mActionMode = PushActivity.this.startActionMode(PushActivity.this);
                int idx = mRecyclerView.getChildPosition(view);
                PushActivity.this.toggleSelection(idx);
                super.onLongPress(e);
            }
        }
    }

    /**
     * Deletes the selected messages off the UI thread: it captures the query and positions on the
     * UI thread, deletes in the background, then reloads the full list, clears the search text and
     * shows a toast with the count.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void> {
        private List<Integer> mSelectedItemPositions;
        private String mSearchedText;
        private int mRemovedMessagesNumber;

        @Override
        protected void onPreExecute() {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PushActivity.this);

            // The dialog cannot be dismissed with back or an outside touch, so its cancel button
            // is the only way to stop the delete from the dialog.
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.delete_dialog, null);

            dialogBuilder.setView(dialogView);

            dialogBuilder
                    .setNegativeButton(PushActivity.this.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // The cancel path tells the DAO to cancel the delete and then
                                    // cancels the task, whose onCancelled dismisses the progress
                                    // dialog.
                                    PushActivity.this.mMessageDAO.cancelDelete();
                                    if(PushActivity.this.mDeleteTask != null && PushActivity.this.mDeleteTask.getStatus() == Status.RUNNING){
                                        PushActivity.this.mDeleteTask.cancel(true);
                                    }
                                    dialog.cancel();
                                    String text = PushActivity.this.getString(R.string.messages_deleted_cancel);
                                    Toast.makeText(PushActivity.this, text, Toast.LENGTH_SHORT).show();
                                }
                            });

            PushActivity.this.mProgressDialog = dialogBuilder.create();
            PushActivity.this.mProgressDialog.show();

            // Both values are read on the UI thread because they come from views and the adapter;
            // the query is needed because the positions index the filtered list the user saw.
            this.mSearchedText = PushActivity.this.mSearchTextView.getText().toString();
            this.mSelectedItemPositions = PushActivity.this.mAdapter.getSelectedItems();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            PushActivity.this.mMessageDAO.open();
            // The count shown in the final toast is the number of selected positions, taken before
            // anything is deleted.
            this.mRemovedMessagesNumber = this.mSelectedItemPositions.size();

            // The same query is run again so that each saved position maps to the same message the
            // user selected.
            List<Message> messageList = PushActivity.this.mMessageDAO.getAllMessages(this.mSearchedText);

            List<Message> messagesToDelete = new ArrayList<Message>();
            int currPos;
            // Walks the positions from last to first, so messagesToDelete holds them in reverse
            // selection order.
            for (int i = this.mSelectedItemPositions.size() - 1; i >= 0; i--) {
                currPos = this.mSelectedItemPositions.get(i);
                Message msg = messageList.get(currPos);

                messagesToDelete.add(msg);
            }

            PushActivity.this.mMessageDAO.deleteMessages(messagesToDelete);
            // The task closes the DAO itself, which is why onPause leaves it open while a delete
            // is running.
            PushActivity.this.mMessageDAO.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mMessageDAO.open();
            // An unfiltered reload matches the search text being cleared below.
            List<Message> messageList = PushActivity.this.mMessageDAO.getAllMessages();
            mMessageDAO.close();

            PushActivity.this.mAdapter = new MessageAdapter(PushActivity.this, messageList);
            PushActivity.this.mRecyclerView.setAdapter(PushActivity.this.mAdapter);

            PushActivity.this.mProgressDialog.dismiss();
            PushActivity.this.mSearchTextView.setText("");

            String string;
            // One removed message gives "1 " plus the singular text; three give "3 " plus the
            // plural text.
            if (this.mRemovedMessagesNumber == 1) {
                string = this.mRemovedMessagesNumber + " " + PushActivity.this.getString(R.string.messages_deleted_toast_one);
            } else {
                string = this.mRemovedMessagesNumber + " " + PushActivity.this.getString(R.string.messages_deleted_toast);
            }

            Toast.makeText(PushActivity.this, string, Toast.LENGTH_SHORT).show();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so its progress dialog is dismissed here.
            PushActivity.this.mProgressDialog.dismiss();
            super.onCancelled();
        }
    }
}
