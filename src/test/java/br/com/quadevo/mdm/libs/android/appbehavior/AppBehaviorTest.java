/*
 * Exercises the app-behavior feature under Robolectric in two parts: the sync job that turns
 * installed packages into a stored model and one queued upload, and the screen built from that
 * model. Tests install packages through the shadow package manager, save or hand-write the model,
 * and register disk sizes. They then read the screen's list by binding its adapter directly rather
 * than through layout. setUp waits for the queue lock before each test, so no pass still running
 * can touch the queue the sync test inspects.
 */
package br.com.quadevo.mdm.libs.android.appbehavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.quadevo.mdm.libs.android.MdmTestHost;
import br.com.quadevo.mdm.libs.android.R;
import br.com.quadevo.mdm.libs.android.appbehavior.activities.MDMAppbehaviorActivity;
import br.com.quadevo.mdm.libs.android.appbehavior.models.MDMApp;
import br.com.quadevo.mdm.libs.android.appbehavior.models.MDMInstalledApps;
import br.com.quadevo.mdm.libs.android.appbehavior.services.SyncJobService;
import br.com.quadevo.mdm.libs.android.core.QueueStorage;
import br.com.quadevo.mdm.libs.android.core.models.MDMEndpoints;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;
import br.com.quadevo.mdm.libs.android.core.storage.FileManager;

import com.lge.advertisementwidget.FreshProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AppBehaviorTest {

    @Rule
    public FreshProcess process = new FreshProcess();

    /**
     * One binary gigabyte in bytes. Because it is a long, 3 * GB (3221225472) does not overflow
     * int.
     */
    private static final long GB = 1024L * 1024 * 1024;

    private Application context;

    @Before
    public void setUp() throws Exception {
        // Waiting first keeps a queue pass that still holds QueueReceiver's lock from overlapping
        // this test's storage checks.
        MdmTestHost.awaitQueueReleased();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void syncJobStoresTheInstalledAppsAndQueuesThem() throws Exception {
        // A 1234-byte file is written as Alpha's APK. Pointing sourceDir at it lets the job
        // measure Alpha's size as exactly 1234 bytes.
        File apk = new File(context.getCacheDir(), "alpha.apk");
        Files.write(apk.toPath(), new byte[1234]);
        // install returns the PackageInfo, so sourceDir can be set on the same line. Alpha's first
        // install (1000) and last update (5000) differ, so the assertions can tell the two dates
        // apart.
        install("com.example.alpha", "Alpha", 1000L, 5000L).applicationInfo.sourceDir = apk.getPath();
        install("com.example.beta", "Beta", 2000L, 2000L);
        install("com.example.gamma", "Gamma", 3000L, 4000L);

        // onStartJob is called directly with null parameters. The main looper is then idled so
        // work the job posts there runs before the asserts.
        Robolectric.buildService(SyncJobService.class).create().get().onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();

        // Reads back the model the job saved, through FileManager, the same reader the app uses.
        MDMInstalledApps stored = new MDMInstalledApps(
                new JSONObject(FileManager.readModel(context, MDMInstalledApps.class)));
        // Keying by package name makes the checks independent of the order in which the job listed
        // the apps.
        Map<String, MDMApp> apps = new HashMap<>();
        for (MDMApp app : stored.getApps()) {
            apps.put(app.getPackageName(), app);
        }
        // containsAll is used rather than equality, so packages beyond the three installed here do
        // not fail the check.
        assertTrue(apps.keySet().containsAll(Arrays.asList("com.example.alpha", "com.example.beta", "com.example.gamma")));
        assertEquals(1234, apps.get("com.example.alpha").getTotalSizeBytes());
        assertEquals(new Date(1000L), apps.get("com.example.alpha").getFirstInstall());
        assertEquals(new Date(5000L), apps.get("com.example.alpha").getLastUpdate());
        assertTrue(stored.getStarted());

        List<MDMQueueData> queued = QueueStorage.getQueue(context).getData();
        // Exactly one queued call: a single APP_INSTALLED upload for the whole list.
        assertEquals(1, queued.size());
        assertEquals(MDMEndpoints.APP_INSTALLED, queued.get(0).getUrlAlias());
        // The queued payload carries the same number of apps as the stored model.
        assertEquals(stored.getApps().length, new JSONObject(queued.get(0).getJson()).getJSONArray("apps").length());
    }

    @Test
    public void screenListsTheStoredAppsStillInstalledAndTheStorageUsed() throws Exception {
        // Root is 8 GB with 2 free and external is 24 GB with 6 free. Used space is 6 + 18 = 24 GB
        // of a 32 GB total, and 24 / 32 shows as 75%.
        storeAppsAndInstallThem();
        registerStorage(8, 2, 24, 6);

        // setup() takes the activity through create, start and resume, so the list is filled
        // before it is read.
        MDMAppbehaviorActivity activity = Robolectric.buildActivity(MDMAppbehaviorActivity.class).setup().get();

        // com.example.removed is stored but not installed, so it is left off. Labels come from the
        // installed packages' nonLocalizedLabel.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(activity));
        assertEquals("Todos os aplicativos", text(activity, R.id.app_filter_label));
        assertEquals("75%", text(activity, R.id.apps_storage_percentage));
        assertEquals("24 GB", text(activity, R.id.apps_storage_used));
        assertEquals("32 GB", text(activity, R.id.apps_storage_total));
    }

    @Test
    public void eachSortOrderOrdersTheList() throws Exception {
        storeAppsAndInstallThem();
        MDMAppbehaviorActivity activity = Robolectric.buildActivity(MDMAppbehaviorActivity.class).setup().get();

        // Each row holds the dialog option to click, the label it must set, and the expected
        // order. Sizes are Alpha 3 GB, Gamma 500 MB and Beta 10 MB. Installs are Beta 3000, Gamma
        // 2000 and Alpha 1000. Updates are Gamma 3000, Alpha 2000 and Beta 1000. Each more/less
        // pair of rows therefore expects the same order reversed.
        Object[][] orders = {
                {R.id.app_size_more, "Aplicativos mais pesados", "Alpha", "Gamma", "Beta"},
                {R.id.app_size_less, "Aplicativos mais leves", "Beta", "Gamma", "Alpha"},
                {R.id.app_update_more, "Aplicativos mais atualizados", "Gamma", "Alpha", "Beta"},
                {R.id.app_update_less, "Aplicativos menos atualizados", "Beta", "Alpha", "Gamma"},
                {R.id.app_install_more, "Aplicativos mais recentes", "Beta", "Gamma", "Alpha"},
                {R.id.app_install_less, "Aplicativos mais antigos", "Alpha", "Gamma", "Beta"},
                {R.id.app_all, "Todos os aplicativos", "Alpha", "Beta", "Gamma"},
        };
        // The orders run in sequence on one activity, so each choice must reorder from whatever
        // order the previous one left. app_all goes last to show that the default order comes
        // back.
        for (Object[] order : orders) {
            activity.findViewById(R.id.app_filter_button).performClick();
            // The option is clicked inside the most recently shown dialog, which the filter button
            // has just opened.
            ShadowDialog.getLatestDialog().findViewById((Integer) order[0]).performClick();
            // Idling lets work posted by the click finish before the label and list are read.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(order[1], text(activity, R.id.app_filter_label));
            assertEquals(Arrays.asList(order[2], order[3], order[4]), labels(activity));
        }
    }

    /** A stored model whose date does not parse still opens the screen, with no apps. */
    @Test
    public void screenOpensOnAStoredModelWithADateThatDoesNotParse() throws Exception {
        File model = new File(context.getFilesDir(), "mdm/MDMInstalledApps.json");
        model.getParentFile().mkdirs();
        // Raw JSON is written by hand so that dateStart holds text that is not a date.
        Files.write(model.toPath(), "{\"isStarted\":true,\"dateStart\":\"ontem\",\"apps\":[]}".getBytes("UTF-8"));

        MDMAppbehaviorActivity activity = Robolectric.buildActivity(MDMAppbehaviorActivity.class).setup().get();

        // The expected result is an empty list rather than an exception.
        assertEquals(Arrays.asList(), labels(activity));
    }

    /** Alpha is the largest (over 2 GB more than Beta), Beta the newest install, Gamma the newest update. */
    private void storeAppsAndInstallThem() {
        MDMInstalledApps apps = new MDMInstalledApps();
        apps.setApp(new MDMApp("com.example.gamma", 500L * 1024 * 1024, new Date(2000L), new Date(3000L)));
        // This app is stored but never installed, so the screen must drop it.
        apps.setApp(new MDMApp("com.example.removed", 1L, new Date(1L), new Date(1L)));
        apps.setApp(new MDMApp("com.example.beta", 10L * 1024 * 1024, new Date(3000L), new Date(1000L)));
        apps.setApp(new MDMApp("com.example.alpha", 3 * GB, new Date(1000L), new Date(2000L)));
        FileManager.saveModel(context, apps);
        // The installed dates repeat the stored ones, so the order checks hold whichever of the
        // two sources the screen reads.
        install("com.example.alpha", "Alpha", 1000L, 2000L);
        install("com.example.beta", "Beta", 3000L, 1000L);
        install("com.example.gamma", "Gamma", 2000L, 3000L);
    }

    /**
     * Builds a minimal PackageInfo. nonLocalizedLabel gives the label without any string resource,
     * and the ApplicationInfo repeats the package name.
     */
    private PackageInfo install(String packageName, String label, long firstInstall, long lastUpdate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstall;
        info.lastUpdateTime = lastUpdate;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    private static void registerStorage(int rootGb, int rootFreeGb, int externalGb, int externalFreeGb) {
        // GB / 4096 gives 262144 blocks per gigabyte, taking blocks of 4096 bytes. The largest
        // count here, 24 * 262144 = 6291456, fits the int parameters.
        int blocksPerGb = (int) (GB / 4096);
        // Free and available blocks are set equal, so used space comes out as total minus free
        // whichever of the two is read.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), rootGb * blocksPerGb,
                rootFreeGb * blocksPerGb, rootFreeGb * blocksPerGb);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), externalGb * blocksPerGb,
                externalFreeGb * blocksPerGb, externalFreeGb * blocksPerGb);
    }

    private static String text(MDMAppbehaviorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The labels the list shows, in its order, bound through its adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> labels(MDMAppbehaviorActivity activity) {
        // Rows are created and bound straight through the adapter, with view type 0 for every
        // position. No layout pass is needed, and every row is read, not only those on screen.
        RecyclerView list = activity.findViewById(R.id.app_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            labels.add(((TextView) holder.itemView.findViewById(R.id.app_item_label)).getText().toString());
        }
        return labels;
    }
}
