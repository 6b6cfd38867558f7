/*
 * Robolectric tests that follow a push message from the app's GCM broadcast, through the service
 * that broadcast starts, into the message database, the posted notification and the two local
 * broadcasts. Other tests cover image packages fetched from a StubServer, and PushNotification,
 * DownloadManager, the database upgrade and RetailerDAO on their own. setUp starts the server and
 * records local broadcasts before each test. gcmMessage builds the intent, deliver runs the
 * receiver and any service it starts on the test thread, and stored and posted read back the
 * outcome. Image downloads finish on other threads, so those tests poll with Waits.until, and
 * every delivery test first calls Terms.accept.
 */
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.Terms;
import com.lge.advertisementwidget.Waits;
import com.lge.push.dao.MessageDAO;
import com.lge.push.dao.RetailerDAO;
import com.lge.push.manager.DownloadManager;
import com.lge.push.manager.DownloadableFile;
import com.lge.push.manager.FileManager;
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
import org.robolectric.shadows.ShadowNetworkInfo;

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
    /**
     * Holds the action of each local broadcast received, in order of arrival and with repeats
     * kept; the filter below limits it to NEW_NOTIFICATION and UPDATE_MESSAGES.
     */
    private final List<String> localBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Tests place zips under this server's folder and assert on the requests it logs.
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
        // The receiver is registered with LocalBroadcastManager, so a broadcast sent through
        // Context.sendBroadcast is never recorded here.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private Intent gcmMessage(String id, String title, String url) {
        // setPackage keeps the broadcast to the app's own receivers, and the action is derived
        // from the package name.
        Intent intent = new Intent(app.getPackageName() + ".GCM_MESSAGE").setPackage(app.getPackageName());
        intent.putExtra("MESSAGE_ID", id);
        // The title is sent wrapped in double quotes, yet messageIsStoredNotifiedAndAnnounced
        // expects "Sale" back, so the quotes must be removed on the way in.
        intent.putExtra("TITLE", "\"" + title + "\"");
        intent.putExtra("DESCRIPTION", "About " + title);
        intent.putExtra("URL", url);
        return intent;
    }

    /** Sends the message as GCMMessageService does and runs the service PushReceiver starts. */
    private Intent deliver(Intent message) {
        // The broadcast is queued on the main looper, and idling that looper runs the receiver
        // synchronously.
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        // This takes the next recorded startService intent, or null when the receiver started
        // none, as happens before the terms are accepted.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            // The service is created and its intent handled here on the test thread, so the
            // message is stored and notified before deliver returns.
            Robolectric.buildIntentService(PushService.class, started).create().handleIntent();
        }
        return started;
    }

    private Message stored(int id) {
        MessageDAO dao = new MessageDAO(app);
        // Each read opens and closes its own DAO, and a missing id gives null, which
        // nothingArrivesBeforeTheTermsAreAccepted relies on.
        dao.open();
        Message message = dao.getMessage(id);
        dao.close();
        return message;
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives null when nothing has been posted under this id, and a later notification under
        // the same id replaces the earlier one.
        return shadowOf(manager).getNotification(1001);
    }

    @Test
    public void messageIsStoredNotifiedAndAnnounced() {
        Terms.accept();

        Intent started = deliver(gcmMessage("7", "Sale", "www.example.com/sale"));

        // The broadcast must have started PushService itself, not some other component.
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
        // Without Terms.accept the receiver starts no service, so deliver returns null, and no row
        // or notification follows.
        assertNull(deliver(gcmMessage("7", "Sale", "www.example.com/sale")));
        assertNull(stored(7));
        assertNull(posted());
    }

    @Test
    public void severalPendingMessagesShowOneSummaryUntilCleared() {
        Terms.accept();
        deliver(gcmMessage("1", "First", "www.example.com/1"));
        deliver(gcmMessage("2", "Second", "www.example.com/2"));

        // Two pending messages share the one notification id, so the second turns the single
        // notification into a summary that counts them.
        assertEquals("2 new messages", shadowOf(posted()).getContentTitle().toString());

        // A CLEAR_MESSAGES intent is handled directly. Because sMessages is static, it is also
        // emptied for the deliveries that follow.
        Robolectric.buildIntentService(PushService.class, new Intent(PushService.CLEAR_MESSAGES))
                .create().handleIntent();
        assertTrue(PushService.sMessages.isEmpty());
        deliver(gcmMessage("3", "Third", "www.example.com/3"));
        // With the list cleared, a single pending message shows its own title again rather than "2
        // new messages".
        assertEquals("Third", shadowOf(posted()).getContentTitle().toString());
    }

    @Test
    public void aRepeatedOrIncompleteMessageIsNotStoredAgain() {
        Terms.accept();
        deliver(gcmMessage("7", "Sale", "www.example.com/sale"));
        // Same id 7 with another title: the first row must stay as it was.
        deliver(gcmMessage("7", "Other", "www.example.com/other"));
        // An empty URL makes the message incomplete, so message 8 must not be stored.
        Intent noUrl = gcmMessage("8", "No link", "");

        deliver(noUrl);

        assertEquals("Sale", stored(7).getTitle());
        assertNull(stored(8));
        // Neither the repeat nor the incomplete message joins the pending list, which leaves only
        // message 7.
        assertEquals(1, PushService.sMessages.size());
    }

    @Test
    public void aMessageWithAnImageIsNotifiedOnceItsImageIsDownloaded() throws Exception {
        Terms.accept();
        Path zip = server.folder().resolve("static/messages/9.zip");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry("9/banner.png"));
            // The bytes of the app's own icon serve as the banner image, read from a path relative
            // to the module folder the test runs in.
            out.write(Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/lg_icon.png")));
            out.closeEntry();
        }
        Intent message = gcmMessage("9", "Picture", "www.example.com/picture");
        // A hash sent as "\"h9\"" must reach the download request as plain h9.
        message.putExtra("MESSAGE_HASH", "\"h9\"");

        deliver(message);

        // The image path stays empty until the package is downloaded and unpacked off the test
        // thread, so the test polls for it and then for the confirmation post.
        Waits.until("the image", () -> !stored(9).getImagePath().isEmpty());
        Waits.until("the confirmation", () -> !server.requests("/loadbalance/downloadpackageconfirmation").isEmpty());
        // The zip entry "9/banner.png" is expected to end up under an images folder, keeping its
        // entry path.
        assertTrue(stored(9).getImagePath().endsWith("/images/9/banner.png"));
        assertNotNull(posted());
        JSONObject request = new JSONObject(server.requests("/loadbalance/downloadrequest").get(0).body);
        assertEquals("h9", request.getString("package_hash"));
        // The package must be fetched exactly once for one message.
        assertEquals(1, server.requests("/static/messages/9.zip").size());
    }

    private Message message(int id, String imagePath) {
        // An empty imagePath means the message has no image.
        return new Message(id, "Title " + id, "About " + id, "www.example.com/" + id, imagePath, "2020-01-01 00:00:00", 0);
    }

    @Test
    public void eachSummaryOpensItsOwnFirstMessageAndAMissingImageStillNotifies() {
        PushNotification notification = new PushNotification();
        notification.show(message(1, ""), message(2, ""));
        notification.show(message(3, ""), message(4, ""));
        // Each show call gives the notification a new content intent. If the second summary kept
        // the first one's extras, this would read 1 instead of 3.
        assertEquals(3, shadowOf(posted().contentIntent).getSavedIntent().getIntExtra("MESSAGE_ID", -1));

        // With invalid image data disallowed, Robolectric decodes the absent file to no bitmap
        // instead of a fake one, so the notification is built without an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        notification.show(message(5, "/no/such/banner.png"));

        assertEquals("Title 5", shadowOf(posted()).getContentTitle().toString());
    }

    @Test
    public void upgradingAnOldStoreKeepsTheMessagesDates() {
        File path = app.getDatabasePath("push.db");
        // The database is deleted first, so the hand-built file below is the only store the DAO
        // finds.
        app.deleteDatabase("push.db");
        // openOrCreateDatabase needs the databases folder to exist before it can create the file.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The old message table has no image path column, so opening the store must upgrade it.
        old.execSQL("CREATE TABLE message(_id INTEGER PRIMARY KEY, title TEXT, description TEXT, url TEXT, timestamp TEXT, readed INTEGER)");
        old.execSQL("INSERT INTO message VALUES (4, 'Old', 'Old offer', 'www.example.com/old', '2015-03-02 10:00:00', 1)");
        // Version 4 marks this file as the old schema, and the DAO opened by stored() upgrades
        // from there.
        old.setVersion(4);
        old.close();

        Message message = stored(4);

        assertEquals("2015-03-02 10:00:00", message.getTimestamp());
        // The stored readed value of 1 must come back as true after the upgrade.
        assertTrue(message.isReaded());
    }

    @Test
    public void aRetailerWhoseIdIsTakenIsNotCreatedAgain() {
        RetailerDAO retailers = new RetailerDAO(app);
        retailers.open();
        assertEquals("Shop", retailers.createRetailer(1, "Shop").getName());

        // A second retailer with a taken id gives null, and the first one's name stays "Shop".
        assertNull(retailers.createRetailer(1, "Other"));
        assertEquals("Shop", retailers.getRetailer(1).getName());
        retailers.close();
    }

    /** Puts a zip for message id in the server's folder holding one entry with these bytes. */
    private void serveZip(int id, String entry, byte[] bytes) throws Exception {
        Path zip = server.folder().resolve("static/messages/" + id + ".zip");
        Files.createDirectories(zip.getParent());
        // FileOutputStream truncates an existing zip, so a later call for the same id replaces
        // what is served.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(bytes);
            out.closeEntry();
        }
    }

    private void serveImage(int id) throws Exception {
        // For id 9 the single entry is "9/banner.png", holding the icon bytes.
        serveZip(id, id + "/banner.png", Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/lg_icon.png")));
    }

    private Intent imageMessage(int id) {
        // For id 9 the hash extra is "\"h9\"", quoted like the title.
        return gcmMessage(String.valueOf(id), "Picture " + id, "www.example.com/" + id)
                .putExtra("MESSAGE_HASH", "\"h" + id + "\"");
    }

    private boolean hasImage(int id) {
        Message message = stored(id);
        // Gives false both for a deleted or absent message and for one whose image has not arrived
        // yet.
        return message != null && !message.getImagePath().isEmpty();
    }

    @Test
    public void anImageSentWithoutALengthIsStoredWhole() throws Exception {
        Terms.accept();
        serveImage(9);
        // Chunked responses carry no Content-Length, and the test expects the image to be unpacked
        // whole all the same.
        server.chunked(true);

        deliver(imageMessage(9));

        Waits.until("the image", () -> hasImage(9));
        assertNotNull(posted());
    }

    @Test
    public void aFailedTransferKeepsItsMessageForTheNextDownload() throws Exception {
        Terms.accept();
        serveImage(9);
        // The zip path answers 500 until the reset below.
        server.answer("/static/messages/9.zip", 500, "");
        deliver(imageMessage(9));
        Waits.until("the failed transfer", () -> server.requests("/static/messages/9.zip").size() == 1);
        // After the reset the request log starts again, so the final count covers only the retry.
        server.reset();

        Waits.until("the image fetched again", () -> {
            // startDownload is called on every poll, yet the assertion below allows only one
            // fetch, so repeated starts must not fetch a finished file again.
            FileManager.getInstance().startDownload();
            return hasImage(9);
        });
        assertEquals(1, server.requests("/static/messages/9.zip").size());
    }

    @Test
    public void anArchiveThatCannotBeUsedIsDroppedAndTheQueueGoesOn() throws Exception {
        Terms.accept();
        // Package 9 holds no image, only a text entry.
        serveZip(9, "9/readme.txt", "not an image".getBytes("UTF-8"));
        serveImage(11);
        serveImage(10);

        deliver(imageMessage(9));
        deliver(imageMessage(11));
        // The user deletes message 11 before its image has arrived.
        MessageDAO dao = new MessageDAO(app);
        dao.open();
        // Message 11 is removed before its package arrives, so the queue must skip it.
        dao.deleteMessage(stored(11));
        dao.close();
        deliver(imageMessage(10));

        // The queue still reaches message 10 after the unusable package 9 and the deleted message
        // 11.
        Waits.until("the next image", () -> hasImage(10));
        // The unusable package is fetched once and not retried, and message 9 keeps an empty image
        // path.
        assertEquals(1, server.requests("/static/messages/9.zip").size());
        assertEquals("", stored(9).getImagePath());
    }

    @Test
    public void eachQueuedImageIsFetchedOnceAndADownloadedHeadDoesNotStopTheQueue() throws Exception {
        Terms.accept();
        // The preference is turned on, and WiFi is reported connected before any message arrives.
        prefs.edit().putBoolean("wifi_update_prefs_key", true).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built as connected, available WiFi with subtype 0.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        serveImage(9);
        serveImage(10);
        serveImage(11);

        deliver(imageMessage(9));
        deliver(imageMessage(10));
        Waits.until("the first image", () -> hasImage(9));
        // A second start while the queue runs on must not fetch the next message a second time.
        FileManager.getInstance().startDownload();
        Waits.until("the second image", () -> hasImage(10)
                && server.requests("/loadbalance/downloadpackageconfirmation").size() == 2);
        assertEquals(2, server.requests("/loadbalance/downloadrequest").size());

        // WiFi drops while message 11 downloads, so it stays at the head once done.
        deliver(imageMessage(11));
        // WiFi is reported disconnected right after message 11 is delivered, while its download
        // may still be running.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        Waits.until("the third image", () -> hasImage(11));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        serveImage(12);
        deliver(imageMessage(12));
        // Message 12 must still be fetched after message 11 has finished and stays first in the
        // queue.
        Waits.until("the image after the downloaded head", () -> hasImage(12));
    }

    @Test
    public void aCancelledDownloadStaysCancelledWhenAnotherStarts() throws Exception {
        serveImage(9);
        List<DownloadableFile> done = new ArrayList<>();
        // Each download the manager reports as finished is appended to done.
        DownloadManager manager = new DownloadManager(done::add);
        // The folder ends in a slash because the folder and the file name are passed apart.
        String folder = app.getFilesDir().getPath() + "/";

        manager.download(server.url() + "/static/messages/9.zip", folder, "a.zip");
        // The first download is cancelled before the second is queued, so a.zip must never be
        // reported.
        manager.cancelDownload();
        manager.download(server.url() + "/static/messages/9.zip", folder, "b.zip");

        // Downloads run one after another, so the first would be reported before the second.
        Waits.until("the second download", () -> !done.isEmpty() && "b.zip".equals(done.get(done.size() - 1).getSaveName()));
        // Only b.zip is reported, so the cancelled a.zip never finishes.
        assertEquals(1, done.size());
    }
}
