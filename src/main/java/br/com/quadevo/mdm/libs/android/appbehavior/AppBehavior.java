/*
 * Takes a snapshot of every installed package on each run. It loads the stored installed-apps
 * model, or starts an empty one when nothing is stored or the stored JSON fails to parse, and
 * marks the start once. It then adds one MDMApp per package, saves the model and queues its JSON
 * as a POST to APP_INSTALLED, which also starts a send pass.
 */
package br.com.quadevo.mdm.libs.android.appbehavior;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.appbehavior.models.MDMApp;
import br.com.quadevo.mdm.libs.android.appbehavior.models.MDMInstalledApps;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.QueueStorage;
import br.com.quadevo.mdm.libs.android.core.models.MDMEndpoints;
import br.com.quadevo.mdm.libs.android.core.models.MDMOptIn;
import br.com.quadevo.mdm.libs.android.core.storage.FileManager;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installed-apps sync: records every installed package in the stored MDMInstalledApps and
 * queues the list for the APP_INSTALLED endpoint.
 */
public final class AppBehavior {

    private AppBehavior() {
    }

    public static void run(Context context) {
        Context appContext = context.getApplicationContext();
        MDMInstalledApps installedApps = new MDMInstalledApps();
        String json = FileManager.readModel(appContext, MDMInstalledApps.class);
        if (!json.isEmpty()) {
            try {
                installedApps = new MDMInstalledApps(new JSONObject(json));
            } catch (JSONException e) {
                Logger.log(e, "mdm-appbehavior", Log.INFO);
            }
        }

        Date now = new Date();
        // The start date is set only on a run that finds started false. After a parse failure, the
        // fresh model is marked as started again.
        if (!installedApps.getStarted()) {
            installedApps.setStarted(true);
            installedApps.setDateStart(now);
        }
        // An empty opt-in is put in place, so the model is never saved or sent without an opt-in
        // object.
        if (installedApps.getMonitorOptIn() == null) {
            installedApps.setMonitorOptIn(new MDMOptIn());
        }

        PackageManager packageManager = appContext.getPackageManager();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            // Size is the length of the file at sourceDir, or 0 when the package has no
            // application info or path. File.length also gives 0 for a file that does not exist.
            long size = 0;
            if (info.applicationInfo != null && info.applicationInfo.sourceDir != null) {
                size = new File(info.applicationInfo.sourceDir).length();
            }
            installedApps.setApp(new MDMApp(info.packageName, size,
                    new Date(info.firstInstallTime), new Date(info.lastUpdateTime)));
        }
        // On a first run this is the same instant as dateStart.
        installedApps.setDateSync(now);

        // Saved before queueing, so the stored model matches what is sent.
        FileManager.saveModel(appContext, installedApps);
        QueueStorage.add(appContext, installedApps.toJson().toString(), MDMEndpoints.APP_INSTALLED, "POST");
    }
}
