/*
 * Tests a push permission change that the server refuses and that is sent again when the network
 * returns, a post that has no address, and the video popup opened from a tap. In the first test a
 * 503 sets the PUSH_ENABLE_RECEIVER flag and registers a ConnectionMonitorOnRemove. A connectivity
 * broadcast for a missing mobile network changes nothing, while one for connected WiFi resends the
 * post and clears the flag. The video test runs VideoPopupService, sets up the activity it starts,
 * and checks that destroying that activity sends the local "video_closed" broadcast.
 */
package com.lge.push.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Waits;
import com.lge.push.core.PushController;
import com.lge.push.activities.VideoPopupActivity;
import com.lge.push.service.VideoPopupService;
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
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PushRetryTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    private StubServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // Notifications are enabled, and the resent body is expected to carry this as "true".
        prefs.edit().putBoolean("enable_notifications_prefs_key", true).commit();
    }

    @Test
    public void aRefusedPermissionChangeIsSentAgainWhenTheNetworkComesBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at the start, so the refused post cannot be retried at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.answer("/pushserver/device/change_push_permission", 503, "");

        new PostChangePermission().createAsyncPost();
        // Both the flag and the registered connectivity receiver must be in place before the
        // broadcasts below can test the retry.
        Waits.until("the refusal", () -> prefs.getBoolean("PUSH_ENABLE_RECEIVER", false)
                && shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof ConnectionMonitorOnRemove));

        // A change named for a network the device lacks (mobile on a WiFi-only device) is ignored.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE));
        // Idling runs the receiver now, so the count below shows that the mobile broadcast sent
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requests("/pushserver/device/change_push_permission").size());

        server.answer("/pushserver/device/change_push_permission", 200, "{}");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the active network and the WiFi entry are set to connected WiFi.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));

        // The default of true means only an explicit stored false passes, so the flag must be
        // written false, not just removed.
        Waits.until("the second post", () -> !prefs.getBoolean("PUSH_ENABLE_RECEIVER", true));
        assertEquals(2, server.requests("/pushserver/device/change_push_permission").size());
        // The second logged request is the resent change.
        JSONObject body = new JSONObject(server.requests("/pushserver/device/change_push_permission").get(1).body);
        assertEquals("true", body.getString("RECEIVE_PUSH_NOTIFICATION"));
    }

    @Test
    public void aPostThatCannotBeMadeReportsAFailure() throws Exception {
        // Without a loaded config the post has no address.
        PushController.getInstance().setConfig(null);

        new PostChangePermission().createAsyncPost();

        // The default of false means only a stored true passes this check.
        Waits.until("the failure", () -> prefs.getBoolean("PUSH_ENABLE_RECEIVER", false));
        // With no config the post never reaches the server.
        assertTrue(server.requests("/pushserver/device/change_push_permission").isEmpty());
    }

    @Test
    public void aVideoMessageOpensThePopupWhichTellsTheWidgetWhenItCloses() {
        // A one-element array lets the anonymous receiver record the broadcast.
        final boolean[] closed = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed[0] = true;
            }
        }, new IntentFilter("video_closed"));
        Intent tap = new Intent(app, VideoPopupService.class)
                .putExtra("video_url", "https://www.youtube.com/watch?v=abc123")
                .putExtra("clear_notification", true);

        // The service is run synchronously, so the popup has been started by the next line.
        Robolectric.buildIntentService(VideoPopupService.class, tap).create().handleIntent();

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPopupActivity.class.getName(), popup.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the WebView has loaded
        // by the assertion below.
        ActivityController<VideoPopupActivity> controller = Robolectric.buildActivity(VideoPopupActivity.class, popup).setup();
        assertEquals("https://www.youtube.com/watch?v=abc123",
                shadowOf((android.webkit.WebView) controller.get().findViewById(com.lge.push.R.id.video_web_view)).getLastLoadedUrl());
        // No close is announced while the popup is still shown.
        assertFalse(closed[0]);
        controller.pause().stop().destroy();
        // LocalBroadcastManager delivers through the main looper, so the close arrives only once
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed[0]);
    }
}
