/*
 * Processes package messages delivered as job extras, on a background thread. handleMessage copies
 * the extras into a JSONObject and validates it by type, which also rewrites package dates into
 * DateFormattingUtils format. It then deletes one stored package, syncs the stored set to a remote
 * config, or queues package downloads through FileManager. onStartJob returns true, keeping the
 * job open until the thread calls jobFinished. onStopJob drops the message's hash from
 * FcmBroadcastHashes.
 */
package com.lge.advertisementwidget.core.fcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.core.manager.FileManager;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.enums.MessageFields;
import com.lge.advertisementwidget.enums.MessageType;
import com.lge.advertisementwidget.model.Package;
import com.lge.advertisementwidget.util.DateFormattingUtils;
import com.lge.advertisementwidget.util.Utils;
import com.lge.gcm.client.network.NetworkHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageFcmJobService extends JobService {

    /**
     * These are message type values and field keys taken from the enums' toString. Types are
     * compared ignoring case.
     */
    public static final String deleteType = MessageType.DELETE.toString();
    public static final String packageType = MessageType.PACKAGE.toString();
    public static final String packageAckType = MessageType.PACKAGE_ACK.toString();
    public static final String typeKey = MessageFields.TYPE.toString();
    public static final String updateRemoteConfigType = MessageFields.UPDATE_DEVICE_REMOTE_CONFIG.toString();
    public static final String addressKey = MessageFields.ADDRESS.toString();
    public static final String idKey = MessageFields.ID.toString();
    public static final String revisionKey = MessageFields.REVISION.toString();
    public static final String packagesKey = MessageFields.PACKAGES.toString();
    public static final String releaseDateKey = MessageFields.RELEASE_DATE.toString();
    public static final String endDateKey = MessageFields.END_DATE.toString();
    public static final String retroactiveKey = MessageFields.RETROACTIVE_KEY.toString();

    /**
     * Static, so every new instance replaces it and all instances share it.
     */
    private static PackageDAO packageDatabase;
    private FileManager downloadQueue;

    public PackageFcmJobService() {
        packageDatabase = new PackageDAO();
        downloadQueue = FileManager.getInstance();
    }

    /**
     * Parses the value under key as dd/MM/yyyy HH:mm and writes it back in
     * DateFormattingUtils.dateFormatter format, returning true on success. A value that doesn't
     * parse returns false and stays unchanged. A missing key makes getString throw JSONException
     * to the caller.
     */
    private boolean normalizeDate(JSONObject jsonObject, String key) throws JSONException {
        boolean result = jsonObject.has(key);
        String packageDate = jsonObject.getString(key);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

            Date date = sdf.parse(packageDate);
            packageDate = DateFormattingUtils.dateFormatter.format(date);
            jsonObject.put(key, packageDate);
        } catch (ParseException e) {
            result = false;
        }
        return result;
    }

    /**
     * Deletes the stored package when its revision is no newer than the message's, with a revision
     * of 0 or less counting as 1. With no stored package, an invalid placeholder is stored under
     * that id and revision. Example: stored rev 3 is deleted by message rev 3 or 5 and kept for
     * rev 2.
     */
    private void handleDeletePackage(long id, int revision) {
        Package packageInfo = packageDatabase.getPackage(id);
        int receivedRevision = revision > 0 ? revision : 1;
        if (packageInfo == null) {
            packageInfo = new Package();
            packageInfo.setId(id);
            packageInfo.setRev(receivedRevision);
            packageInfo.setValid(false);

            packageDatabase.createPackage(packageInfo);
        } else if (packageInfo != null && packageInfo.getRev() <= receivedRevision) {
            try {
                // Waits five seconds on the job's worker thread before deleting. An interrupt is
                // printed and the deletion goes ahead.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Widgets are refreshed only if the row was actually deleted.
            if (packageDatabase.deletePackage(packageInfo)) {
                AbstractWidgetLGProvider.notifyUpdates();
            }
            Timber.d("handleMessage --> package deleted id:" + packageInfo.getId() + " - rev:" + packageInfo.getRev());
        } else {
            Timber.d("handleMessage --> no package deleted:" + id);
        }
    }


    /**
     * Deletes every stored package that is absent from the received list, then refreshes widgets
     * once if anything was deleted.
     */
    private void deletePackagesIfNecessary(JSONObject jsonObject) throws JSONException {
        Timber.d("delete packages via remote config");
        List<Package> packageInfoReceivedList = getPackageList(jsonObject);

        List<Package> installedPackages = packageDatabase.getAllPackages();
        final List<Package> toDelete = new ArrayList<>();
        for (Package localPkg : installedPackages) {

            // Relies on Package equality to match received against stored packages.
            if (!packageInfoReceivedList.contains(localPkg)) {
                // Stored packages with an id of 0 or less are never deleted here.
                if (localPkg.getId() > 0) {
                    toDelete.add(localPkg);
                }
            }

        }
        if (!toDelete.isEmpty()) {
            for (Package packageInfo : toDelete) {
                packageDatabase.deletePackage(packageInfo);
                Timber.d("<deletePackagesIfNecessary> --> package deleted id:" + packageInfo.getId() + " - rev:" + packageInfo.getRev());
            }
            AbstractWidgetLGProvider.notifyUpdates();
        }
    }

    /**
     * Builds Package objects from the packages value, each marked valid and not downloaded. The
     * value may be a JSON string or the array that areValidPackages already put back. getString
     * gives JSON text for either, which is parsed again and stored as an array.
     */
    private List<Package> getPackageList(JSONObject jsonObject) throws JSONException {

        // A message without an address throws here and is dropped.
        jsonObject.getString(addressKey);
        final JSONArray packages = new JSONArray(jsonObject.getString(packagesKey));
        jsonObject.put(packagesKey, packages);
        final List<Package> packageInfoList = new ArrayList<>(packages.length());

        try {
            Timber.d("getPackageList --> package length: %d", packages.length());
            for (int i = 0; i < packages.length(); i++) {
                JSONObject pkg = packages.getJSONObject(i);
                Package packageInfo = new Package();
                packageInfo.setId(pkg.getLong(idKey));
                packageInfo.setRev(pkg.getInt(revisionKey));
                packageInfo.setReleaseDate(pkg.getString(releaseDateKey));
                packageInfo.setEndDate(pkg.getString(endDateKey));
                // Boolean.valueOf yields true only for "true", ignoring case; anything else, or no
                // value, is false.
                packageInfo.setRetroactive(Boolean.valueOf(pkg.optString(retroactiveKey)));
                packageInfo.setValid(true);
                packageInfo.setDownloaded(false);

                packageInfoList.add(packageInfo);

            }
        } catch (JSONException e) {
            // A bad entry stops the loop, and the packages read before it are still returned.
            Timber.e(e.getMessage());
        }

        return packageInfoList;
    }

    /**
     * Every job extra is copied into the JSONObject, so message fields arrive as extras under
     * their own keys. Each exit path calls jobFinished without rescheduling.
     */
    private void handleMessage(JobParameters params) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        Timber.d("handleMessage --> NEW FCM MESSAGE");
        for (String key : params.getExtras().keySet()) {
            jsonObject.put(key, params.getExtras().get(key));
        }

        if (!isValidMessage(jsonObject)) {
            jobFinished(params, false);
            return;
        }
        Timber.d("handleMessage --> jsonObject");
        Timber.v("handleMessage --> jsonObject: " + jsonObject.toString());

        // package_ack passes isValidMessage but matches none of the branches below, so it is
        // finished without any work.
        String fcmType = jsonObject.getString(typeKey);

        if (fcmType.equalsIgnoreCase(deleteType)) {
            final long id = jsonObject.getLong(idKey);
            final int revision = jsonObject.getInt(revisionKey);
            handleDeletePackage(id, revision);
        } else if (fcmType.equalsIgnoreCase(packageType) || fcmType.equalsIgnoreCase(updateRemoteConfigType)) {
            // Apart from package, only the remote config type reaches here. A non-empty list first
            // removes stored packages it doesn't name and then downloads, while an empty list
            // clears the store.
            if (!fcmType.equalsIgnoreCase(packageType)) {
                final JSONArray packages = new JSONArray(jsonObject.getString(packagesKey));
                if (packages.length() > 0) {
                    deletePackagesIfNecessary(jsonObject);
                } else {
                    Timber.d("delete_all_package_remote_config");
                    // After deleteAll, widgets are refreshed and the job ends early, skipping
                    // downloadPackages.
                    packageDatabase.deleteAll(true);
                    AbstractWidgetLGProvider.notifyUpdates();
                    jobFinished(params, false);
                    return;
                }
            }
            downloadPackages(jsonObject);

        } else {
            // unknown types
            jobFinished(params, false);
            return;
        }
        jobFinished(params, false);
    }

    /**
     * Queues each received package with FileManager and stores the message's package_hash, which
     * is empty when absent, under the package's hash key.
     */
    private void downloadPackages(JSONObject jsonObject) throws JSONException {
        String packageHash = jsonObject.has("package_hash") ? jsonObject.getString("package_hash") : "";

        SharedPreferences.Editor editor = Utils.getPreferences().edit();

        Timber.d("GcmService: handleMessage --> download pack. package_hash = " + packageHash);

        List<Package> packageInfoList = getPackageList(jsonObject);

        for (Package packageInfo : packageInfoList) {
            Timber.d("GcmService: handleMessage --> addDownloadToQueue(package" + packageInfo.getId() + ")");

            downloadQueue.addDownloadToQueue(packageInfo);

            // Save package_hash under the package key
            editor.putString(packageInfo.getHashKey(), packageHash);
            editor.apply();
        }

        // Downloads start only when the queue is non-empty and isJobScheduled reports
        // PackFcmFireJobService; otherwise the packages just stay queued.
        if (downloadQueue.getPackageToDownloadCount() > 0) {
            if ((NetworkHelper.isJobScheduled(this, "PackFcmFireJobService"))) {
                NetworkHelper.scheduleJob(this);
                downloadQueue.startDownload();
            }
        }
    }

    /**
     * A package needs an id above 0 and a revision of 0 or more, and a missing or non-numeric
     * field returns false. Example: id 7 with revision 0 passes, while id 0 fails.
     */
    private boolean isValidPackage(JSONObject jsonObject) {
        try {
            long id = jsonObject.getLong(idKey);
            int revision = jsonObject.getInt(revisionKey);
            return (id > 0 && revision >= 0);
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * Accepts only the delete, package, package_ack and remote config types, and rejects a message
     * without a type.
     */
    private boolean isValidMessage(JSONObject jsonObject) throws JSONException {
        boolean result = jsonObject.has(typeKey);
        if (result) {
            String type = jsonObject.getString(typeKey);

            if (deleteType.equalsIgnoreCase(type)) {
                result = isValidPackage(jsonObject);
            } else if (packageType.equalsIgnoreCase(type)) {
                result = areValidPackages(jsonObject);
            } else if (packageAckType.equalsIgnoreCase(type)) {
                result = true;
            } else if (updateRemoteConfigType.equalsIgnoreCase(type)) {
                result = areValidPackages(jsonObject);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * An empty packages array counts as valid, which is what lets a remote config with no packages
     * clear the store. Once one package fails, && skips the checks for the rest, so their dates
     * stay unnormalized and the result stays false.
     */
    private boolean areValidPackages(JSONObject jsonObject) throws JSONException {
        boolean result = jsonObject.has(packagesKey);
        if (result) {
            JSONArray packages = new JSONArray(jsonObject.getString(packagesKey));
            // The string is replaced by the parsed array so getPackageList later sees the
            // normalized dates.
            jsonObject.put(packagesKey, packages);
            for (int i = 0; i < packages.length(); i++) {
                JSONObject pkg = packages.getJSONObject(i);
                result = result && isValidPackage(pkg);
                // normalizeDate also rewrites the date in the package object
                result = result && normalizeDate(pkg, endDateKey);
                result = result && normalizeDate(pkg, releaseDateKey);
            }
        }
        return result;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Timber.d("START JOB");
        try {
            // Message work runs on a new thread off the main thread, and a JSONException there
            // also finishes the job.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handleMessage(params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Timber.e(e.getMessage());
                        jobFinished(params, false);
                    }
                }
            }).start();
        } catch (Exception ex) {
            // Only a failure to start the thread is caught here.
            Timber.e(ex.getMessage());
        }

        // The job runs until the thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Removes this message's fcm_broadcast_hash from the shared FcmBroadcastHashes collection,
        // if present, and returns false so the job is not rescheduled.
        final PersistableBundle extras = params.getExtras();
        if (extras.containsKey("fcm_broadcast_hash")) {
            String md5 = extras.getString("fcm_broadcast_hash");
            Timber.d("hash by parameter: %s", md5);
            FcmBroadcastHashes.hashes.remove(md5);
        }
        return false;
    }

}
