/*
 * Shows the apps recorded in the stored installed-apps model, with a device storage summary, and
 * lets the user re-sort the list. onCreate reads the model through loadInstalledApps and keeps
 * only packages the PackageManager still resolves, turning each into an AppItem in the shared
 * appItems list. It then fills the storage gauge, shows the list in label order and wires the
 * filter button. Each option in the filter button's bottom sheet calls applySortOrder again, which
 * sorts appItems in place and sets a new adapter on the RecyclerView.
 */
package br.com.quadevo.mdm.libs.android.appbehavior.activities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import br.com.quadevo.mdm.libs.android.R;
import br.com.quadevo.mdm.libs.android.appbehavior.models.MDMApp;
import br.com.quadevo.mdm.libs.android.appbehavior.models.MDMInstalledApps;
import br.com.quadevo.mdm.libs.android.core.storage.FileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMAppbehaviorActivity extends AppCompatActivity {

    /**
     * Filled once in onCreate, then reordered in place by every applySortOrder call; each new
     * adapter receives this same list instance.
     */
    private List<AppItem> appItems = new ArrayList<>();

    /**
     * Returns null only when the stored model text is empty, and onCreate then skips all screen
     * setup. If the text fails to parse, an empty JSONObject is used instead, so the result is a
     * model with no apps and default fields rather than null.
     */
    private static MDMInstalledApps loadInstalledApps(Context context) {
        MDMInstalledApps installedApps = null;
        String json = FileManager.readModel(context.getApplicationContext(), MDMInstalledApps.class);
        if (!json.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            installedApps = new MDMInstalledApps(jsonObject);
        }
        return installedApps;
    }


    /**
     * Sorting finishes before the adapter is built, so the list shown reflects the chosen order.
     */
    private void applySortOrder(SortOrder sortOrder) {
        Collections.sort(appItems, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem first, AppItem second) {
                // The header label is set inside the comparator, once per comparison; with fewer
                // than two items no comparison runs and the label keeps its previous text.
                TextView textView = findViewById(R.id.app_filter_label);
                switch (sortOrder) {
                    case SIZE_MORE:
                        textView.setText("Aplicativos mais pesados");
                        // The descending orders pass second before first, so sizes 10, 50, 30 come
                        // out as 50, 30, 10.
                        return Long.compare(second.getApp().getTotalSizeBytes(), first.getApp().getTotalSizeBytes());
                    case SIZE_LESS:
                        textView.setText("Aplicativos mais leves");
                        return Long.compare(first.getApp().getTotalSizeBytes(), second.getApp().getTotalSizeBytes());
                    case UPDATE_MORE:
                        textView.setText("Aplicativos mais atualizados");
                        return second.getApp().getLastUpdate().compareTo(first.getApp().getLastUpdate());
                    case UPDATE_LESS:
                        textView.setText("Aplicativos menos atualizados");
                        return first.getApp().getLastUpdate().compareTo(second.getApp().getLastUpdate());
                    case INSTALL_MORE:
                        textView.setText("Aplicativos mais recentes");
                        return second.getApp().getFirstInstall().compareTo(first.getApp().getFirstInstall());
                    case INSTALL_LESS:
                        textView.setText("Aplicativos mais antigos");
                        return first.getApp().getFirstInstall().compareTo(second.getApp().getFirstInstall());
                    // Any order not matched above, including the SortOrder.ALL passed from
                    // onCreate and from the All option, falls back to a case-insensitive sort by
                    // label.
                    default:
                        textView.setText("Todos os aplicativos");
                        return first.getLabel().compareToIgnoreCase(second.getLabel());
                }
            }
        });
        // A fresh layout manager and adapter are attached on each call instead of notifying the
        // existing adapter of the new order.
        RecyclerView recyclerView = findViewById(R.id.app_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new AppListAdapter(getApplicationContext(), appItems));
    }

    /**
     * The system root directory and the external storage directory are measured separately and
     * then summed. Sizes become whole gigabytes through integer division, so a volume with less
     * than 1 GB counts as 0.
     */
    private void updateStorageUsage() {
        long rootFree;
        long rootTotal;
        long externalTotal;
        long externalAvailableBlocks;
        long externalBlockSize;
        long unit = 1024;
        long bytesPerGb = unit * 1024 * 1024;
        StatFs rootStatFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        StatFs externalStatFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The long StatFs getters exist only from API 18. Older releases use the int getters, with
        // the count cast to long before multiplying so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rootTotal = (rootStatFs.getBlockCountLong() * rootStatFs.getBlockSizeLong()) / bytesPerGb;
            rootFree = (rootStatFs.getAvailableBlocksLong() * rootStatFs.getBlockSizeLong()) / bytesPerGb;
            externalTotal = (externalStatFs.getBlockCountLong() * externalStatFs.getBlockSizeLong()) / bytesPerGb;
            externalAvailableBlocks = externalStatFs.getAvailableBlocksLong();
            externalBlockSize = externalStatFs.getBlockSizeLong();
        } else {
            rootTotal = ((long) rootStatFs.getBlockCount() * rootStatFs.getBlockSize()) / bytesPerGb;
            rootFree = ((long) rootStatFs.getAvailableBlocks() * rootStatFs.getBlockSize()) / bytesPerGb;
            externalTotal = ((long) externalStatFs.getBlockCount() * externalStatFs.getBlockSize()) / bytesPerGb;
            externalAvailableBlocks = externalStatFs.getAvailableBlocks();
            externalBlockSize = externalStatFs.getBlockSize();
        }
        long externalFree = (externalAvailableBlocks * externalBlockSize) / bytesPerGb;
        long totalGb = externalTotal + rootTotal;
        // Rounds the total up to the next power of two.
        int powerOfTwo = 1;
        // Example: 3 + 60 = 63 GB, so the loop doubles up to 64, which exceeds 63, and totalGb
        // becomes 64. An exact power such as 64 stays unchanged because the update needs a
        // strictly greater value.
        while (powerOfTwo < totalGb) {
            powerOfTwo *= 2;
            if (powerOfTwo > totalGb) {
                totalGb = powerOfTwo;
            }
        }
        long freeGb = rootFree + externalFree;

        // With 16 GB free of 64, the free share truncates to 25 and (25 - 100) * -1 gives 75. The
        // used figure below is totalGb minus freeGb, so it includes the gap added by the
        // power-of-two rounding.
        int usedPercentage = ((int) (((double) freeGb) / ((double) totalGb) * 100.0) - 100) * -1;
        ((TextView) findViewById(R.id.apps_storage_percentage)).setText(String.format(Locale.getDefault(), "%d%%", usedPercentage));
        ((ProgressBar) findViewById(R.id.apps_storage_progress)).setProgress(usedPercentage);
        ((TextView) findViewById(R.id.apps_storage_used)).setText(String.format(Locale.getDefault(), "%d GB", totalGb - freeGb));
        ((TextView) findViewById(R.id.apps_storage_total)).setText(String.format(Locale.getDefault(), "%d GB", totalGb));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_mdmappbehavior);
        // When no model is stored, nothing below runs: the layout gets no storage figures, no list
        // contents and no filter listener.
        MDMInstalledApps installedApps = loadInstalledApps(getApplicationContext());
        if (installedApps != null) {
            for (MDMApp app : installedApps.getApps()) {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo applicationInfo = null;
                try {
                    // A package that is no longer installed throws NameNotFoundException. The
                    // empty catch leaves applicationInfo null, so that app is left out of the
                    // list.
                    applicationInfo = packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (applicationInfo != null) {
                    AppItem appItem = new AppItem(applicationInfo.loadLabel(packageManager).toString(), applicationInfo.loadIcon(packageManager), app);
                    this.appItems.add(appItem);
                }
            }
            updateStorageUsage();
            // Attaches the first adapter, so it must run after the loop has filled appItems.
            applySortOrder(SortOrder.ALL);
            setupFilterButton();
        }
    }

    /**
     * Each tap builds a new bottom sheet; every option applies its sort order and then dismisses
     * the sheet.
     */
    private void setupFilterButton() {
        findViewById(R.id.app_filter_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final BottomSheetDialog dialog = new BottomSheetDialog(MDMAppbehaviorActivity.this);
                View sheetView = MDMAppbehaviorActivity.this.getLayoutInflater().inflate(R.layout.view_app_bottom_dialog, null);
                sheetView.findViewById(R.id.app_all).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        applySortOrder(SortOrder.ALL);
                        dialog.dismiss();
                    }
                });
                sheetView.findViewById(R.id.app_size_more).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        applySortOrder(SortOrder.SIZE_MORE);
                        dialog.dismiss();
                    }
                });
                sheetView.findViewById(R.id.app_size_less).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        applySortOrder(SortOrder.SIZE_LESS);
                        dialog.dismiss();
                    }
                });
                sheetView.findViewById(R.id.app_update_more).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        applySortOrder(SortOrder.UPDATE_MORE);
                        dialog.dismiss();
                    }
                });
                sheetView.findViewById(R.id.app_update_less).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        applySortOrder(SortOrder.UPDATE_LESS);
                        dialog.dismiss();
                    }
                });
                sheetView.findViewById(R.id.app_install_more).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        applySortOrder(SortOrder.INSTALL_MORE);
                        dialog.dismiss();
                    }
                });
                sheetView.findViewById(R.id.app_install_less).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        applySortOrder(SortOrder.INSTALL_LESS);
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(sheetView);
                dialog.show();
            }
        });
    }
}
