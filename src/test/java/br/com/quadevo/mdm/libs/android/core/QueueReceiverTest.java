/*
 * Drives the request queue the way a host app does. A user and a Wi-Fi state are set, calls are
 * saved to the stored queue, and the queue receiver is triggered by broadcast. Each run idles the
 * main looper and then waits for the receiver's lock to clear. Assertions therefore read the
 * server's recorded requests and the stored queue only after a pass has ended. The same helpers
 * also drive the boot receiver and the config job that stores queue rules and endpoints, each test
 * against a newly started StubServer.
 */
package br.com.quadevo.mdm.libs.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import br.com.quadevo.mdm.libs.android.MdmTestHost;
import br.com.quadevo.mdm.libs.android.appbehavior.services.SyncJobService;
import br.com.quadevo.mdm.libs.android.core.models.MDMEndpoints;
import br.com.quadevo.mdm.libs.android.core.models.MDMNewQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;
import br.com.quadevo.mdm.libs.android.core.receivers.BootReceiver;
import br.com.quadevo.mdm.libs.android.core.receivers.QueueReceiver;
import br.com.quadevo.mdm.libs.android.core.services.ConfigJobService;
import br.com.quadevo.mdm.libs.android.core.services.QueueJobService;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Waits;
import com.lge.stubserver.StubServer;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueReceiverTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    private Application context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Any pass left running is waited out before the server starts and the application is
        // read.
        MdmTestHost.awaitQueueReleased();
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** What a host does: store the user, queue a call, send the intent. */
    @Test
    public void queuedCallOnWifiReachesTheServerAndLeavesTheQueue() throws Exception {
        MdmTestHost.saveUser(context);
        MdmTestHost.setWifi(context, true);
        // A current timestamp makes the call fresh, so only the Wi-Fi state decides whether it
        // goes out.
        queue(new MDMQueueData(new Date(), "{\"hello\":1}", MDMEndpoints.DEVICE_BEHAVIOR, "POST"));

        runQueue();

        // DEVICE_BEHAVIOR resolves to the server's /behavior path. One POST with the exact body,
        // plus an empty queue, means the call was sent once and then removed.
        List<StubServer.Request> requests = server.requests("/behavior");
        assertEquals(1, requests.size());
        assertEquals("POST", requests.get(0).method);
        assertEquals("{\"hello\":1}", requests.get(0).body);
        assertTrue(QueueStorage.getQueue(context).getData().isEmpty());
    }

    @Test
    public void offWifiAFreshCallWaitsAndAnOldOneIsSent() throws Exception {
        MdmTestHost.saveUser(context);
        MdmTestHost.setWifi(context, false);
        // Off Wi-Fi, the new call waits while the 48-hour-old one goes out. The methods differ
        // (POST and PUT), so the recorded request shows which of the two was sent.
        queue(new MDMQueueData(new Date(), "{\"fresh\":1}", MDMEndpoints.DEVICE_BEHAVIOR, "POST"),
                new MDMQueueData(hoursAgo(48), "{\"old\":1}", MDMEndpoints.DEVICE_BEHAVIOR, "PUT"));

        runQueue();

        List<StubServer.Request> requests = server.requests("/behavior");
        assertEquals(1, requests.size());
        assertEquals("PUT", requests.get(0).method);
        assertEquals("{\"old\":1}", requests.get(0).body);
        List<MDMQueueData> left = QueueStorage.getQueue(context).getData();
        assertEquals(1, left.size());
        assertEquals("{\"fresh\":1}", left.get(0).getJson());
    }

    /** An item past its maximum wait gives a retry date already past: the job still gets scheduled. */
    @Test
    public void errorAnswerKeepsTheCallAndSchedulesTheRetryJob() throws Exception {
        MdmTestHost.saveUser(context);
        MdmTestHost.setWifi(context, true);
        // A 500 answer makes the only queued call fail.
        server.answer("/behavior", 500, "{}");
        queue(new MDMQueueData(hoursAgo(48), "{\"a\":1}", MDMEndpoints.DEVICE_BEHAVIOR, "POST"));

        runQueue();

        assertEquals(1, server.requests("/behavior").size());
        assertEquals(1, QueueStorage.getQueue(context).getData().size());
        // The failed try is recorded as the queue's last-try date.
        assertNotNull(QueueStorage.getQueue(context).getDateLastTry());
        // The retry job is looked up under id 0.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(0);
        assertNotNull(job);
        assertEquals(QueueJobService.class.getName(), job.getService().getClassName());
    }

    /** After a failed call the next ones still go out, and the failed one is not tried again in that run. */
    @Test
    public void aFailedCallIsHeldForTheRetryIntervalWhileTheOthersAreSent() throws Exception {
        MdmTestHost.saveUser(context);
        MdmTestHost.setWifi(context, true);
        // Only /init fails; /behavior keeps the server's default answer.
        server.answer("/init", 503, "{}");
        queue(new MDMQueueData(hoursAgo(1), "{\"first\":1}", MDMEndpoints.DEVICE_INITIALIZE, "POST"),
                new MDMQueueData(new Date(), "{\"second\":1}", MDMEndpoints.DEVICE_BEHAVIOR, "POST"));

        runQueue();

        // One request each: the failed first call is not retried in this pass, and the second call
        // is still sent after it.
        assertEquals(1, server.requests("/init").size());
        assertEquals(1, server.requests("/behavior").size());
        List<MDMQueueData> left = QueueStorage.getQueue(context).getData();
        assertEquals(1, left.size());
        assertEquals("{\"first\":1}", left.get(0).getJson());
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(0);
        assertNotNull(job);
        // A latency above 50 minutes shows the retry is delayed rather than scheduled at once.
        assertTrue(job.getMinLatencyMillis() > TimeUnit.MINUTES.toMillis(50));
    }

    @Test
    public void aPassWithNoUserOrNoCallsReleasesTheQueue() throws Exception {
        // The first pass runs with no user stored; the second has a user but an empty queue.
        // runQueue waits for the lock after each pass, so one that returned early without
        // releasing it fails there.
        runQueue();

        MdmTestHost.saveUser(context);
        runQueue();

        MdmTestHost.setWifi(context, true);
        queue(new MDMQueueData(new Date(), "{\"later\":1}", MDMEndpoints.DEVICE_BEHAVIOR, "POST"));
        runQueue();
        // The third pass sending its call shows that the earlier early exits left the queue
        // usable.
        assertEquals(1, server.requests("/behavior").size());
    }

    @Test
    public void bootSchedulesTheJobsAndSendsThePendingCalls() throws Exception {
        MdmTestHost.saveUser(context);
        MdmTestHost.setWifi(context, true);
        queue(new MDMQueueData(new Date(), "{\"boot\":1}", MDMEndpoints.DEVICE_BEHAVIOR, "POST"));

        // The boot broadcast is addressed to BootReceiver explicitly.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot also sends the pending call, so the queue lock is awaited before the server's
        // requests are counted.
        MdmTestHost.awaitQueueReleased();

        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(ConfigManager.CONFIG_JOB_ID);
        assertNotNull(job);
        assertEquals(ConfigJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        JobInfo sync = context.getSystemService(JobScheduler.class).getPendingJob(ConfigManager.SYNC_JOB_ID);
        assertEquals(SyncJobService.class.getName(), sync.getService().getClassName());
        assertEquals(1, server.requests("/behavior").size());
    }

    @Test
    public void configJobStoresTheQueueRulesAndEndpoints() throws Exception {
        MdmTestHost.saveUser(context);
        // The config answer sets max wait to 5 hours and retry to 2 hours, and gives one device
        // endpoint.
        server.answer("/", 200, "{\"queueMaxWaitHours\":5,\"queueRetryIntervalHours\":2,"
                + "\"endpoints\":{\"device\":{\"behavior\":\"https://device.example/v2/behavior\"}}}");

        // The job is started directly. Waits.until then polls until the retry interval of 2 is
        // stored, before the other values are checked.
        Robolectric.buildService(ConfigJobService.class).create().get().onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        Waits.until("the stored retry interval", () -> ConfigManager.getQueueRetryIntervalHours(context) == 2);

        assertEquals(5, ConfigManager.getQueueMaxWaitHours(context));
        assertEquals("GET", server.requests("/").get(0).method);
        assertEquals(server.url() + "/v2/behavior",
                UserStorage.getUser(context).getEndpoints().getUrlByAlias(MDMEndpoints.DEVICE_BEHAVIOR, context));
    }

    /**
     * Appends to whatever queue is already stored and saves once, so calls added together share a
     * single write.
     */
    private void queue(MDMQueueData... items) {
        MDMNewQueue queue = QueueStorage.getQueue(context);
        for (MDMQueueData item : items) {
            queue.addData(item);
        }
        QueueStorage.saveQueue(queue, context);
    }

    private void runQueue() throws Exception {
        // An explicit intent to QueueReceiver, with no action.
        context.sendBroadcast(new Intent(context, QueueReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The pass can outlast the looper idle, so the lock is awaited before anything is read.
        MdmTestHost.awaitQueueReleased();
    }

    /**
     * Uses the wall clock, matching the new Date() used for fresh calls.
     */
    private static Date hoursAgo(int hours) {
        return new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours));
    }
}
