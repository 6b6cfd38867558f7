package com.lge.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lge.advertisementwidget.util.ServerSetting;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;


/**
 * Checks real internet reach, not just an active interface.
 */
public class NetworkUtils {

	public final static int TIMEOUT_VALUE = 60;
	public final static String URL_TO_TEST_CONNECTION = ServerSetting.apply("https://www.google.com/");
	private static boolean sHasInternetConnection;
	// Probe threads are reused, and end once idle for a minute.
	private static final ExecutorService sProbeExecutor = Executors.newCachedThreadPool();

	/**
	 * Returns true only if an interface is up and an HTTPS connection to URL_TO_TEST_CONNECTION
	 * succeeds within TIMEOUT_VALUE seconds; any failure gives false, never null.
	 */
	public static Boolean hasNetworkConnection(final Context context) {

		
		Boolean result = null;
		
		try {
			// The probe runs off the calling thread because network I/O is not allowed on the main
			// thread; the caller still waits up to 60 seconds. The probe runs on the shared executor.
			result = sProbeExecutor.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					
					boolean hasConnectedNetwork = false;

					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = cm.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isConnectedOrConnecting()) {
						// Network interface is UP
						hasConnectedNetwork = true;
					}

					if (hasConnectedNetwork) {
						try {
							URL url = new URL(URL_TO_TEST_CONNECTION);
							HttpURLConnection httpsUrl = (HttpURLConnection) url.openConnection();
							httpsUrl.connect();
							sHasInternetConnection = true;
						} catch (IOException e) {
							sHasInternetConnection = false;
						}

					} else {
						sHasInternetConnection = false;
					}
					return sHasInternetConnection;
				}
			}).get(TIMEOUT_VALUE, TimeUnit.SECONDS);
			
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			result = false;
		}
		
		return result;
		
	}
	
}
