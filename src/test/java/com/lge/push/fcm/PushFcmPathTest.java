/*
 * Tests the FCM path as its relay would start it. A job scheduled for PushFcmJobService with the
 * message in its extras is run by calling onStartJob, then the test waits for the notification and
 * for jobFinished. A web-click intent is handled by PushClickService, which must open the URL and
 * mark the message read. setUp starts the stub server and accepts the terms, so no message is held
 * back.
 */
package com.lge.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Terms;
import com.lge.advertisementwidget.Waits;
import com.lge.push.dao.MessageDAO;
import com.lge.push.model.Message;
import com.lge.push.service.PushClickService;
import com.lge.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The FCM message path, started as its relay would: the message job and the click service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFcmPathTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started but not kept, as no test here inspects its requests.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Terms.accept();
    }

    private Message stored(int id) {
        MessageDAO dao = new MessageDAO(app);
        Message message = dao.getMessage(id);
        dao.close();
        return message;
    }

    @Test
    public void aScheduledMessageJobStoresAndNotifiesTheMessage() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        // The id arrives quoted while the title does not, and both "\"21\"" and "Offer" must be
        // read back as id 21 and the plain title.
        extras.putString("MESSAGE_ID", "\"21\"");
        extras.putString("TITLE", "Offer");
        extras.putString("DESCRIPTION", "About the offer");
        extras.putString("URL", "www.example.com/offer");
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id 21 matches the message id, and a zero override deadline makes the job due at
        // once.
        scheduler.schedule(new JobInfo.Builder(21, new ComponentName(app, PushFcmJobService.class))
                .setExtras(extras).setOverrideDeadline(0).build());

        JobInfo job = scheduler.getPendingJob(21);
        PushFcmJobService service = Robolectric.setupService(PushFcmJobService.class);
        // JobParameters is built directly from the pending job's id and extras, and onStartJob
        // returning true means the work goes on after it returns.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(),
                job.getExtras(), null, null, 0, false, false, false, null, null, null)));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Waits.until("the notification", () -> shadowOf(manager).getNotification(1001) != null);
        // The job must still report itself finished once the message is handled.
        Waits.until("the finished job", () -> shadowOf(service).getIsJobFinished());
        assertEquals("Offer", shadowOf(shadowOf(manager).getNotification(1001)).getContentTitle().toString());
        assertEquals("www.example.com/offer", stored(21).getUrl());
    }

    @Test
    public void aWebClickOpensTheUrlAndMarksTheMessageRead() {
        MessageDAO dao = new MessageDAO(app);
        dao.open();
        // The message exists before the click, so the click service has a row to mark read.
        dao.createMessage(22, "News", "About the news", "www.example.com/news", "", 0);
        dao.close();

        Intent click = new Intent(app, PushClickService.class).putExtra("MESSAGE_ACTION", "WEB_ACTION")
                .putExtra("MESSAGE_ID", 22).putExtra("URL", "www.example.com/news");
        Robolectric.buildIntentService(PushClickService.class, click).create().handleIntent();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com/news", opened.getDataString());
        assertTrue(stored(22).isReaded());
    }
}
