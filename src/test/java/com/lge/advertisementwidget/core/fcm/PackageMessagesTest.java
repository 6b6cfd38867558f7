/*
 * Package messages arrive as broadcasts, and the tests run the PackageFcmJobService job they
 * schedule by hand, then follow the downloads from a stub server started for each test until the
 * slides appear in the large widget's factory. setUp places one large widget and waits for the
 * default package, whose only slide id is 0, so every test starts from the list [0]. publish
 * writes a package zip into the server's folder, and slideIds reads the served slide ids back from
 * the factory's click fill-ins. The last tests drive both download managers and the FileManager
 * queue directly with intact, cut and image-less archives.
 */
package com.lge.advertisementwidget.core.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lge.advertisementwidget.FreshProcess;
import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.Waits;
import com.lge.advertisementwidget.core.appwidget.WidgetLGProviderLarge;
import com.lge.advertisementwidget.core.appwidget.controller.PackageLargeController;
import com.lge.advertisementwidget.core.manager.DownloadManager;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.manager.DownloadableFile;
import com.lge.advertisementwidget.manager.FileManager;
import com.lge.advertisementwidget.model.Package;
import com.lge.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Package messages as GCMMessageService relays them: the job they schedule, the downloads it
 * starts, and the slides the widget then serves.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageMessagesTest {

    /**
     * Dates as the message entries write them, day first, unlike the year-first dates inside
     * json.txt.
     */
    private static final String FUTURE = "31/12/2099 23:59";
    private static final String PAST = "01/01/2001 00:00";

    @Rule
    public FreshProcess process = new FreshProcess();

    private StubServer mServer;
    private Application mApp;
    private int mWidgetId;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so request counts start at zero.
        mServer = StubServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // The placed widget's id lets slideIds ask the factory for this widget's slides.
        mWidgetId = shadowOf(AppWidgetManager.getInstance(mApp))
                .createWidget(WidgetLGProviderLarge.class, R.layout.widget_main_large);
        // The first database use loads the default package from the assets.
        Waits.until("the default package", () -> new PackageDAO().getPackage(0) != null && slideIds().equals(List.of(0L)));
    }

    @Test
    public void aPackageMessageEndsWithBothPackagesOnTheWidget() throws Exception {
        // Both zips are in place before the message arrives, so both downloads find them.
        publish(12, 120, 1200);
        publish(13, 130, 1300);

        // The package_hash extra is passed on in the download request, as the last assertion
        // checks.
        PackageFcmJobService job = receive(message("package", packages(entry(12, FUTURE), entry(13, FUTURE))).putExtra("package_hash", "h1"));
        Waits.until("the job finished", () -> shadowOf(job).getIsJobFinished());

        // One confirmation per downloaded package, 12 and then 13.
        Waits.until("the confirmations", () -> mServer.requests("/loadbalance/downloadpackageconfirmation").size() == 2);
        Waits.until("the new slides", () -> slideIds().equals(List.of(120L, 130L)));
        assertTrue(new PackageDAO().getPackage(12).isDownloaded());
        // 13's zip is fetched exactly once.
        assertEquals(1, mServer.requests("/static/packages/mdpi/13.zip").size());
        assertTrue(mServer.requests("/loadbalance/downloadrequest").get(0).body.contains("\"package_hash\":\"h1\""));
        assertTrue(mServer.requests("/loadbalance/downloadpackageconfirmation").get(1).body.contains("\"package_id\":\"13\""));
    }

    @Test
    public void aDeleteMessageRemovesThePackageFromTheWidget() throws Exception {
        publish(12, 120, 1200);
        receive(message("package", packages(entry(12, FUTURE))));
        Waits.until("the new slide", () -> slideIds().equals(List.of(120L)));

        // A delete message carries the id and rev as strings. Afterwards the widget falls back to
        // the default slide 0.
        receive(message("delete", null).putExtra("id", "12").putExtra("rev", "1"));

        Waits.until("the deletion", () -> new PackageDAO().getPackage(12) == null);
        assertEquals(List.of(0L), slideIds());
    }

    @Test
    public void aMessageWithABadDateOrANegativeIdChangesNothing() throws Exception {
        // A year-first release_date does not match the day-first form the message uses, so the
        // entry is rejected.
        JSONObject badDate = entry(12, FUTURE).put("release_date", "2000-01-01 00:00:00");
        PackageFcmJobService dates = receive(message("package", packages(badDate)));
        Waits.until("the job", () -> shadowOf(dates).getIsJobFinished());

        // A negative id is rejected too. Both jobs must still finish.
        PackageFcmJobService negative = receive(message("package", packages(entry(-5, FUTURE))));
        Waits.until("the job", () -> shadowOf(negative).getIsJobFinished());

        assertNull(new PackageDAO().getPackage(12));
        assertNull(new PackageDAO().getPackage(-5));
        assertEquals(List.of(0L), slideIds());
    }

    @Test
    public void aPackagePastItsEndDateIsNotDownloaded() throws Exception {
        publish(12, 120, 1200);
        // Package 14 ended in 2001 and is listed first. It is neither stored nor fetched, and 12
        // after it still loads.
        receive(message("package", packages(entry(14, PAST), entry(12, FUTURE))));

        Waits.until("the current package", () -> slideIds().equals(List.of(120L)));
        assertNull(new PackageDAO().getPackage(14));
        assertTrue(mServer.requests("/static/packages/mdpi/14.zip").isEmpty());
    }

    @Test
    public void aRemoteConfigEntryWithoutRetroactiveKeepsItsPackage() throws Exception {
        publish(12, 120, 1200);
        receive(message("package", packages(entry(12, FUTURE))));
        Waits.until("the new slide", () -> slideIds().equals(List.of(120L)));

        JSONObject noRetroactive = entry(12, FUTURE);
        // Without retroactive, the remote config message must leave package 12 and its slide in
        // place.
        noRetroactive.remove("retroactive");
        PackageFcmJobService config = receive(message("update_device_remote_config", packages(noRetroactive)));
        Waits.until("the job finished", () -> shadowOf(config).getIsJobFinished());
        assertEquals(List.of(120L), slideIds());
    }

    @Test
    public void aZipWithoutItsSmallImagesIsDroppedAndTheNextPackageDownloads() throws Exception {
        publish(13, 130, 1300);
        // Holds only json.txt, without the small images publish writes. It is written after
        // publish(13) created the folder, and it is fetched once, then dropped so 13 can follow.
        Path broken = mServer.folder().resolve("widgetserver/static/packages/mdpi/12.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(broken))) {
            put(zip, "12/json.txt", "{}".getBytes(StandardCharsets.UTF_8));
        }
        receive(message("package", packages(entry(12, FUTURE), entry(13, FUTURE))));

        Waits.until("the next package", () -> slideIds().equals(List.of(130L)));
        assertEquals(1, mServer.requests("/static/packages/mdpi/12.zip").size());
    }

    @Test
    public void aDownloadIsReportedOnceOnTheMainThreadAndAChunkedOneIsReadToItsEnd() throws Exception {
        publish(12, 120, 1200);
        // The server answers 404 for 99.zip, so the first download fails.
        mServer.answer("/99.zip", 404, "");
        // Chunked responses have no content length, so the download must read until the stream
        // ends.
        mServer.chunked(true);
        List<String> reports = new CopyOnWriteArrayList<>();
        // The callback records where and how it ran: off the main thread, failed when the file is
        // null, or done.
        DownloadManager downloads = new DownloadManager(file -> reports.add(
                Looper.myLooper() != Looper.getMainLooper() ? "off the main thread" : file == null ? "failed" : "done"));
        String server = mServer.url() + "/widgetserver/static/packages/mdpi/";
        String folder = mApp.getFilesDir() + "/downloads/";

        downloads.download(server + "99.zip", folder, "99.zip");
        // Waiting for the failure before starting the second download fixes the order of the
        // reports.
        Waits.until("the failure", () -> !reports.isEmpty());
        downloads.download(server + "12.zip", folder, "12.zip");
        Waits.until("the download", () -> reports.size() >= 2);

        // Exactly one report per download, and both arrived on the main thread.
        assertEquals(List.of("failed", "done"), reports);
        // Equal byte counts show that the chunked body was read in full.
        assertEquals(Files.size(mServer.folder().resolve("widgetserver/static/packages/mdpi/12.zip")),
                new File(folder, "12.zip").length());
    }

    @Test
    public void theOlderQueueSkipsAnArchiveWithNoImagesAndFetchesTheNextOnce() throws Exception {
        publish(15, 150, 1500);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 16.zip contains json.txt but no images.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "16/json.txt", "{}".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(mServer.folder().resolve("widgetserver/static/packages/mdpi/16.zip"), bytes.toByteArray());
        FileManager files = FileManager.getInstance();
        // Queued as 16 then 15. 16 is skipped after one fetch, and 15 still downloads.
        files.addDownloadToQueue(List.of(queued(16), queued(15)));

        files.startDownload();

        // isDownloading is the queue's private flag, read by reflection. False means the run has
        // ended.
        Waits.until("the run's end", () -> !(boolean) ReflectionHelpers.getField(files, "isDownloading"));
        assertTrue(new PackageDAO().getPackage(15).isDownloaded());
        assertEquals(1, mServer.requests("/static/packages/mdpi/16.zip").size());
    }

    @Test
    public void theOlderQueueStoresNothingFromACutArchiveAndDropsAHeadFetchedMeanwhile() throws Exception {
        // Seed 1 makes the bytes the same on every run. Random data hardly compresses, so cutting
        // the archive in half lands inside the large image entry.
        byte[] noise = new byte[20000];
        new Random(1).nextBytes(noise);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "17/json.txt", ("{\"package\":{\"id\":17,\"rev\":1,\"period\":60,\"all_time\":0,"
                    + "\"release_date\":\"2000-01-01 00:00:00\",\"end_date\":\"\",\"slides\":[]}}").getBytes(StandardCharsets.UTF_8));
            put(zip, "17/img/small/1.jpg", new byte[]{1});
            put(zip, "17/img/large/1.jpg", noise);
        }
        Path file = mServer.folder().resolve("widgetserver/static/packages/mdpi/17.zip");
        Files.createDirectories(file.getParent());
        // Only the first half of the archive is served.
        Files.write(file, Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
        FileManager files = FileManager.getInstance();
        files.addDownloadToQueue(List.of(queued(17), queued(18)));
        // Package 18 is stored at the same rev before its turn comes.
        Package fetched = queued(18);
        // Stored as downloaded at rev 1, the same as the queued entry, so the queue drops it
        // instead of fetching 18.zip.
        fetched.setDownloaded(true);
        new PackageDAO().createPackage(fetched);

        files.startDownload();

        Waits.until("the run's end", () -> !(boolean) ReflectionHelpers.getField(files, "isDownloading"));
        // A failed archive must leave package 17 not downloaded.
        assertFalse(new PackageDAO().getPackage(17).isDownloaded());
        assertTrue(mServer.requests("/static/packages/mdpi/18.zip").isEmpty());
    }

    @Test
    public void theOlderDownloaderReadsAnUnsizedResponseAndReportsAFailureOnce() throws Exception {
        publish(19, 190, 1900);
        mServer.chunked(true);
        List<DownloadableFile> results = new CopyOnWriteArrayList<>();
        com.lge.advertisementwidget.manager.DownloadManager downloads =
                new com.lge.advertisementwidget.manager.DownloadManager(results::add);
        String folder = mApp.getFilesDir() + "/old/";

        downloads.download(mServer.url() + "/widgetserver/static/packages/mdpi/19.zip", folder, "19.zip");
        Waits.until("the download", () -> results.size() == 1);
        assertEquals(Files.size(mServer.folder().resolve("widgetserver/static/packages/mdpi/19.zip")),
                new File(folder, "19.zip").length());

        // Nothing is expected to listen on port 1 of the loopback address, so this download fails.
        downloads.download("http://127.0.0.1:1/20.zip", folder, "20.zip");
        Waits.until("the failure", () -> results.size() >= 2);
        // The pause and idle give a second failure report time to show up. The count must stay at
        // 2, with null for the failure.
        Thread.sleep(500);
        idle();
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    /**
     * A queue entry at rev 1, released in 2000, valid and not yet downloaded.
     */
    private static Package queued(long id) {
        Package pkg = new Package();
        pkg.setId(id);
        pkg.setRev(1);
        pkg.setReleaseDate("2000-01-01 00:00:00");
        pkg.setEndDate("");
        pkg.setValid(true);
        return pkg;
    }

    /** Relays a message as GCMMessageService does and runs the job it schedules. */
    private PackageFcmJobService receive(Intent message) {
        JobScheduler scheduler = (JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Jobs pending before the broadcast are copied, so only the job this message scheduled is
        // picked.
        List<JobInfo> before = new ArrayList<>(scheduler.getAllPendingJobs());
        mApp.sendBroadcast(message);
        idle();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!before.contains(job) && job.getService().getClassName().equals(PackageFcmJobService.class.getName())) {
                // Robolectric does not run scheduled jobs, so the service is set up and onStartJob
                // is called with the job's id and extras.
                PackageFcmJobService service = Robolectric.setupService(PackageFcmJobService.class);
                service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                        false, false, false, null, null, null));
                return service;
            }
        }
        throw new AssertionError("no package job scheduled");
    }

    private Intent message(String type, JSONArray packages) {
        // The action is the package name plus .GCM_MESSAGE, and the intent is limited to this
        // package.
        Intent intent = new Intent(mApp.getPackageName() + ".GCM_MESSAGE").setPackage(mApp.getPackageName())
                .putExtra("type", type).putExtra("address", "widget");
        // Delete messages carry no packages extra.
        return packages != null ? intent.putExtra("packages", packages.toString()) : intent;
    }

    private static JSONArray packages(JSONObject... entries) {
        JSONArray array = new JSONArray();
        for (JSONObject entry : entries) {
            array.put(entry);
        }
        return array;
    }

    private static JSONObject entry(long id, String endDate) throws Exception {
        // Dates are day-first as messages write them, and retroactive is the string "false".
        return new JSONObject().put("id", id).put("rev", 1).put("release_date", "01/01/2000 00:00")
                .put("end_date", endDate).put("retroactive", "false");
    }

    /** Puts the package zip where the widget server serves it, as its json.txt and images. */
    private void publish(long id, long slideId, long bannerId) throws Exception {
        // One slide with one banner. The banner url has no scheme.
        JSONObject banner = new JSONObject().put("id", bannerId).put("position", 0).put("url", "www.example.org/" + bannerId);
        JSONObject slide = new JSONObject().put("id", slideId).put("position", 0).put("layout_id", 1)
                .put("has_background", 0).put("background_color", "#FFFFFF").put("banners", new JSONArray().put(banner));
        JSONObject json = new JSONObject().put("package", new JSONObject().put("id", id).put("rev", 1)
                .put("period", 60).put("all_time", 0).put("release_date", "2000-01-01 00:00:00")
                .put("end_date", "").put("slides", new JSONArray().put(slide)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries sit under a folder named after the package id: json.txt, plus one image per
            // size named after the banner id.
            put(zip, id + "/json.txt", json.toString().getBytes(StandardCharsets.UTF_8));
            put(zip, id + "/img/small/" + bannerId + ".jpg", new byte[]{1});
            put(zip, id + "/img/large/" + bannerId + ".jpg", new byte[]{1});
        }
        Path file = mServer.folder().resolve("widgetserver/static/packages/mdpi/" + id + ".zip");
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** The slide server ids the widget's slide service serves, in order. */
    private List<Long> slideIds() {
        // A new service and factory on each call, so the ids reflect the database at that moment.
        Intent intent = new Intent(mApp, PackageLargeController.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(PackageLargeController.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onDataSetChanged();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews slide = factory.getViewAt(i);
            for (Object action : (List<?>) ReflectionHelpers.getField(slide, "mActions")) {
                // With one banner per slide there is one click response per slide, so one id is
                // added per slide.
                if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                    Intent fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
                    // -1 would mark a fill-in without SLIDE_ID.
                    ids.add(fillIn.getLongExtra("SLIDE_ID", -1));
                }
            }
        }
        return ids;
    }

    private static void idle() {
        // Runs every task queued on the main looper, where the message broadcast and posted
        // results run.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
