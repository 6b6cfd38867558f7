/*
 * Runs in the background to hand pending packages to the shared file manager and start their
 * download, unless the wifi-only preference is on and wifi is not connected. onPreExecute creates
 * the DAO and loads the file manager and preferences that doInBackground then reads. AsyncTask
 * runs onPreExecute before doInBackground, so those fields are set in time.
 */
package com.lge.advertisementwidget.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lge.advertisementwidget.core.manager.FileManager;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.model.Package;
import com.lge.advertisementwidget.util.Utils;

import java.util.List;

public class DownloaderTask extends AsyncTask {

    private static final String TAG = "DownloaderTask";
    private PackageDAO mPackageDAO;
    private List<Package> packagesToDownload;
    private FileManager mFileManager;
    private SharedPreferences mPrefs;

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "<> onPreExecute");
        packagesToDownload = null;
        mPackageDAO = new PackageDAO();
        mFileManager = FileManager.getInstance();
        mPrefs = Utils.getPreferences();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Log.d(TAG, "<> doInBackground");
        // True when the wifi-only preference is on and wifi is not connected.
        boolean skipDownload = false;
        // The key defaults to false, so when the preference was never stored, the download goes
        // ahead on any connection.
        if(mPrefs.getBoolean("wifi_update_prefs_key", false)) {
            skipDownload =  !Utils.isWifiConnected();
        }
        if(!skipDownload) {
            Log.d(TAG, "\t> downloadPackages");
            downloadPackages();
        }
        return null;
    }

    private void downloadPackages() {
        packagesToDownload = mPackageDAO.getPackagesToDownload();
        Log.d(TAG, "packagesToDownload:" + packagesToDownload.size());
        // An empty list leaves the queue untouched and starts nothing.
        if (packagesToDownload.size() > 0) {
            mFileManager.addDownloadToQueue(packagesToDownload);
            // Start is decided by the manager's own count after the add, not by the size of the
            // list passed in.
            if (mFileManager.getPackageToDownloadCount() > 0) {
                mFileManager.startDownload();
            }
        }
    }
}
