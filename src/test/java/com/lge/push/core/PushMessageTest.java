package com.lge.push.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Terms;
import com.lge.advertisementwidget.Waits;
import com.lge.push.dao.MessageDAO;
import com.lge.push.dao.RetailerDAO;
import com.lge.push.model.Message;
import com.lge.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    private StubServer server;
    private Application app;
    private SharedPreferences prefs;
    private final List<String> localBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(PushService.NEW_NOTIFICATION);
        filter.addAction(PushService.UPDATE_MESSAGES);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private Intent gcmMessage(String id, String title, String url) {
        Intent intent = new Intent(app.getPackageName() + ".GCM_MESSAGE").setPackage(app.getPackageName());
        intent.putExtra("MESSAGE_ID", id);
        intent.putExtra("TITLE", "\"" + title + "\"");
        intent.putExtra("DESCRIPTION", "About " + title);
        intent.putExtra("URL", url);
        return intent;
    }

    /** Sends the message as GCMMessageService does and runs the service PushReceiver starts. */
    private Intent deliver(Intent message) {
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildIntentService(PushService.class, started).create().handleIntent();
        }
        return started;
    }

    private Message stored(int id) {
        MessageDAO dao = new MessageDAO(app);
        dao.open();
        Message message = dao.getMessage(id);
        dao.close();
        return message;
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1001);
    }

    @Test
    public void messageIsStoredNotifiedAndAnnounced() {
        Terms.accept();

        Intent started = deliver(gcmMessage("7", "Sale", "www.example.com/sale"));

        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        Message message = stored(7);
        assertEquals("Sale", message.getTitle());
        assertEquals("www.example.com/sale", message.getUrl());
        Notification notification = posted();
        assertNotNull(notification);
        assertEquals("Sale", shadowOf(notification).getContentTitle().toString());
        assertTrue(localBroadcasts.contains(PushService.NEW_NOTIFICATION));
        assertTrue(localBroadcasts.contains(PushService.UPDATE_MESSAGES));
    }

    @Test
    public void nothingArrivesBeforeTheTermsAreAccepted() {
        assertNull(deliver(gcmMessage("7", "Sale", "www.example.com/sale")));
        assertNull(stored(7));
        assertNull(posted());
    }

    @Test
    public void severalPendingMessagesShowOneSummaryUntilCleared() {
        Terms.accept();
        deliver(gcmMessage("1", "First", "www.example.com/1"));
        deliver(gcmMessage("2", "Second", "www.example.com/2"));

        assertEquals("2 new messages", shadowOf(posted()).getContentTitle().toString());

        Robolectric.buildIntentService(PushService.class, new Intent(PushService.CLEAR_MESSAGES))
                .create().handleIntent();
        assertTrue(PushService.sMessages.isEmpty());
        deliver(gcmMessage("3", "Third", "www.example.com/3"));
        assertEquals("Third", shadowOf(posted()).getContentTitle().toString());
    }

    @Test
    public void aRepeatedOrIncompleteMessageIsNotStoredAgain() {
        Terms.accept();
        deliver(gcmMessage("7", "Sale", "www.example.com/sale"));
        deliver(gcmMessage("7", "Other", "www.example.com/other"));
        Intent noUrl = gcmMessage("8", "No link", "");

        deliver(noUrl);

        assertEquals("Sale", stored(7).getTitle());
        assertNull(stored(8));
        assertEquals(1, PushService.sMessages.size());
    }

    @Test
    public void aMessageWithAnImageIsNotifiedOnceItsImageIsDownloaded() throws Exception {
        Terms.accept();
        Path zip = server.folder().resolve("static/messages/9.zip");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry("9/banner.png"));
            out.write(Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/lg_icon.png")));
            out.closeEntry();
        }
        Intent message = gcmMessage("9", "Picture", "www.example.com/picture");
        message.putExtra("MESSAGE_HASH", "\"h9\"");

        deliver(message);

        Waits.until("the image", () -> !stored(9).getImagePath().isEmpty());
        Waits.until("the confirmation", () -> !server.requests("/loadbalance/downloadpackageconfirmation").isEmpty());
        assertTrue(stored(9).getImagePath().endsWith("/images/9/banner.png"));
        assertNotNull(posted());
        JSONObject request = new JSONObject(server.requests("/loadbalance/downloadrequest").get(0).body);
        assertEquals("h9", request.getString("package_hash"));
        assertEquals(1, server.requests("/static/messages/9.zip").size());
    }

    private Message message(int id, String imagePath) {
        return new Message(id, "Title " + id, "About " + id, "www.example.com/" + id, imagePath, "2020-01-01 00:00:00", 0);
    }

    @Test
    public void eachSummaryOpensItsOwnFirstMessageAndAMissingImageStillNotifies() {
        PushNotification notification = new PushNotification();
        notification.show(message(1, ""), message(2, ""));
        notification.show(message(3, ""), message(4, ""));
        assertEquals(3, shadowOf(posted().contentIntent).getSavedIntent().getIntExtra("MESSAGE_ID", -1));

        ShadowBitmapFactory.setAllowInvalidImageData(false);
        notification.show(message(5, "/no/such/banner.png"));

        assertEquals("Title 5", shadowOf(posted()).getContentTitle().toString());
    }

    @Test
    public void upgradingAnOldStoreKeepsTheMessagesDates() {
        File path = app.getDatabasePath("push.db");
        app.deleteDatabase("push.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE message(_id INTEGER PRIMARY KEY, title TEXT, description TEXT, url TEXT, timestamp TEXT, readed INTEGER)");
        old.execSQL("INSERT INTO message VALUES (4, 'Old', 'Old offer', 'www.example.com/old', '2015-03-02 10:00:00', 1)");
        old.setVersion(4);
        old.close();

        Message message = stored(4);

        assertEquals("2015-03-02 10:00:00", message.getTimestamp());
        assertTrue(message.isReaded());
    }

    @Test
    public void aRetailerWhoseIdIsTakenIsNotCreatedAgain() {
        RetailerDAO retailers = new RetailerDAO(app);
        retailers.open();
        assertEquals("Shop", retailers.createRetailer(1, "Shop").getName());

        assertNull(retailers.createRetailer(1, "Other"));
        assertEquals("Shop", retailers.getRetailer(1).getName());
        retailers.close();
    }
}
