/*
 * Exercises device registration end to end under Robolectric. Each test starts a stub server, then
 * accepts the terms or fires a system trigger, and waits until the expected request reaches a
 * server path or GcmUtils reports registration. The widget part and the push part are checked
 * separately: by the paths their requests go to, and by the registration ids GCMRegister holds per
 * project number. Order inside each test matters. Later assertions read the first recorded
 * request, and a server answer is changed only after the earlier request has been seen.
 */
package com.lge.advertisementwidget.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Terms;
import com.lge.advertisementwidget.Waits;
import com.lge.advertisementwidget.receiver.WidgetAlarmsReceiver;
import com.lge.gcm.client.core.GCMInstanceIDListenerService;
import com.lge.gcm.client.core.GCMRegister;
import com.lge.gcm.client.network.NetworkChangeTaskService;
import com.lge.gcm.client.network.NetworkUtil;
import com.lge.push.util.NetworkUtils;
import com.lge.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest {

    /**
     * Server paths the two registrations post to. requests(path) returns the requests recorded at
     * a path, and the tests read index 0 as the first one.
     */
    private static final String WIDGET_REGISTER = "/widgetserver/device/register";
    private static final String PUSH_REGISTER = "/pushserver/device/register";

    @Rule
    public FreshProcess process = new FreshProcess();

    private StubServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Started before every test. The tests both read its recorded requests and set its answer
        // per path.
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The preferences file named after the package, where the daily-check test looks for the
        // stored CARRIERS value.
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Reads the id held for one project number. It lets a test compare what was sent with what GCM
     * handed out, and check that the two projects got different ids.
     */
    private String registrationId(String projectNumber) {
        return new GCMRegister(app).getRegistrationId(projectNumber);
    }

    @Test
    public void agreeingToTheTermsRegistersTheWidgetAndThePushPart() throws Exception {
        // Ensures the wait below cannot succeed at once because of an earlier registration.
        assertFalse(GcmUtils.isRegistered());

        Terms.accept();

        // Registration completes off the test thread, so the test polls instead of asserting right
        // after accepting.
        Waits.until("both registrations", GcmUtils::isRegistered);
        JSONObject widget = new JSONObject(server.requests(WIDGET_REGISTER).get(0).body);
        assertEquals(registrationId(WidgetConfig.PROJECT_ID), widget.getString("GCM_ID"));
        assertEquals("1", widget.getString("REG"));
        assertEquals(app.getPackageName(), new JSONObject(server.requests(PUSH_REGISTER).get(0).body)
                .getString("APP_NAME"));
        assertFalse(registrationId(AppPushConfig.PROJECT_ID).isEmpty());
        // The two project numbers must yield distinct ids, showing that each part registered on
        // its own.
        assertNotEquals(registrationId(WidgetConfig.PROJECT_ID), registrationId(AppPushConfig.PROJECT_ID));
    }

    @Test
    public void nothingIsRegisteredBeforeTheTerms() throws Exception {
        // Asks for registration before the terms are accepted. The sleep gives any background work
        // 1.5 seconds to reach the server before the negative checks.
        GcmUtils.registerToGCM(true);
        Thread.sleep(1500);

        assertTrue(server.requests(WIDGET_REGISTER).isEmpty());
        assertFalse(GcmUtils.isRegistered());
    }

    @Test
    public void aRefusedRegistrationIsRetriedWhenTheNetworkChanges() throws Exception {
        // A 503 makes the first widget registration fail, so isRegistered stays false. The answer
        // is switched to 200 only after the refusal has been recorded, so the retry is what
        // succeeds.
        server.answer(WIDGET_REGISTER, 503, "");
        Terms.accept();
        Waits.until("the refusal", () -> !server.requests(WIDGET_REGISTER).isEmpty());
        assertFalse(GcmUtils.isRegistered());
        server.answer(WIDGET_REGISTER, 200, "{}");

        // The connectivity broadcast must schedule the library's network-change job. The test
        // waits for that job among the pending JobScheduler jobs, then runs the task by hand with
        // the gcm-lib-task tag instead of relying on the scheduler.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Waits.until("the retry task", () -> jobs.getAllPendingJobs().stream().anyMatch(job ->
                job.getService().getClassName().equals(NetworkChangeTaskService.class.getName())));
        GcmTaskService task = Robolectric.buildService(NetworkChangeTaskService.class).create().get();
        task.onRunTask(new TaskParams("gcm-lib-task", null));

        Waits.until("the registration", GcmUtils::isRegistered);
    }

    @Test
    public void networkChecksLeaveNoThreadBehind() {
        assertTrue(NetworkUtil.isNetworkAvailable(app));
        assertTrue(NetworkUtils.hasNetworkConnection(app));
        // The thread count is taken after one warm-up round of both checks, so threads started
        // once on first use are not counted. Five further rounds may add at most one thread.
        int threads = Thread.activeCount();
        for (int i = 0; i < 5; i++) {
            assertTrue(NetworkUtil.isNetworkAvailable(app));
            assertTrue(NetworkUtils.hasNetworkConnection(app));
        }
        assertTrue(Thread.activeCount() <= threads + 1);
    }

    @Test
    public void aRefreshedTokenRegistersAgain() throws Exception {
        Terms.accept();
        Waits.until("the first registration", GcmUtils::isRegistered);
        int before = server.requests(WIDGET_REGISTER).size();

        // Starting the instance-id listener service stands in for a token refresh. The test only
        // needs the widget request count to grow past the count taken before.
        Robolectric.buildService(GCMInstanceIDListenerService.class).create().startCommand(0, 1);

        Waits.until("the new registration", () -> server.requests(WIDGET_REGISTER).size() > before);
    }

    @Test
    public void aChangedSimIsSentByTheDailyCheck() throws Exception {
        Terms.accept();
        Waits.until("the registration", GcmUtils::isRegistered);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Changes the SIM operator name after registration, so the daily user-info check sees a
        // carrier different from the one stored.
        shadowOf(telephony).setSimOperatorName("Carrier B");

        // Fires the alarm receiver directly with the check action instead of waiting for the
        // alarm.
        app.sendBroadcast(new Intent(app, WidgetAlarmsReceiver.class)
                .setAction(WidgetAlarmsReceiver.CHECK_USER_INFO_ACTION));

        Waits.until("the update", () -> !server.requests("/widgetserver/device/update").isEmpty());
        JSONObject update = new JSONObject(server.requests("/widgetserver/device/update").get(0).body);
        // CARRIERS is sent as bracketed list text, here with one entry. The stored value is polled
        // because it may be written after the request goes out.
        assertEquals("[Carrier B]", update.getString("CARRIERS"));
        Waits.until("the stored carriers", () -> "[Carrier B]".equals(prefs.getString("CARRIERS", "")));
    }
}
