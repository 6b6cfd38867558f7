/*
 * Reacts to a connectivity broadcast by looking up pending packages through PackageDAO and handing
 * them to the FileManager singleton's download queue. The WiFi-only preference is read from the
 * package-named shared preferences, and the WiFi state is read from ConnectivityManager. Both
 * lookups use the WidgetApplication singleton's context instead of the broadcast's context.
 */
package com.lge.advertisementwidget.core.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.core.manager.FileManager;

import java.util.List;

/**
 * Starts pending package downloads when connectivity changes, unless downloads
 * are restricted to WiFi and WiFi is not connected.
 */
public class WifiChangeReceiver extends BroadcastReceiver {

	private PackageDAO mPackageDAO = new PackageDAO();
	private FileManager mFileManager = FileManager.getInstance();

	/**
	 * Holds the result of the last lookup. It is replaced on every download attempt and is not
	 * read anywhere else in this class.
	 */
	private List<com.lge.advertisementwidget.model.Package> packagesToDownload = null;
	private SharedPreferences mSharedPreferences;


	/**
	 * The preferences handle is resolved once, at construction, through the application singleton,
	 * so WidgetApplication must already exist when the system creates this receiver.
	 */
	public WifiChangeReceiver() {
		Context context = WidgetApplication.getInstance().getApplicationContext();
		mSharedPreferences = context
				.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}


    @Override
	public void onReceive(Context context, Intent intent) {
        Log.d("WifiChangeReceiver", "--->onReceive");
		// The setting defaults to false, so if it was never set, every connectivity change tries
		// to download.
		Boolean wifiOnly = mSharedPreferences.getBoolean("wifi_update_prefs_key", false);
		// Downloads are skipped only when WiFi-only is on and WiFi is down. For example, WiFi-only
		// with mobile data alone returns early, while WiFi-only with WiFi up proceeds.
		boolean shouldReturn = (wifiOnly && !wifiIsConnected());
		if (!(shouldReturn)) {
			downloadPackages();
		}
	}

	private void downloadPackages() {
		// The size() calls below expect the DAO to return a list, not null.
		packagesToDownload = mPackageDAO.getPackagesToDownload();
		Log.d("WifiChangeReceiver", "packagesToDownload:" + packagesToDownload.size());
		// An empty list leaves the FileManager queue untouched and starts nothing.
		if (packagesToDownload.size() > 0) {
			// The packages are queued before startDownload, so that the started download sees
			// them.
			mFileManager.addDownloadToQueue(packagesToDownload);
			mFileManager.startDownload();
		}

	}

	/**
	 * Checks if WiFi connection is established.
	 */
	private boolean wifiIsConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) WidgetApplication
				.getInstance()
				.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return wifiNetwork.isConnected();
	}

}
