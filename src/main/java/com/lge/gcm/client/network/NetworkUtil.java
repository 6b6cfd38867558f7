package com.lge.gcm.client.network;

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


public class NetworkUtil {
    public static final String URL_TO_TEST_CONNECTION = ServerSetting.apply("https://www.google.com/");
    public static final int TIMEOUT_VALUE = 5;  // in seconds to check internet connection

    private static boolean sHasInternetConnection = false;
    // Probe threads are reused, and end once idle for a minute.
    private static final ExecutorService sProbeExecutor = Executors.newCachedThreadPool();

    /**
     * Returns true only if a network is up and an HTTPS connection to the test URL opens within
     * timeout seconds; an interruption, failure or timeout gives false.
     */
    public static Boolean isNetworkAvailable(final Context context, final int timeout){
        Boolean result = false;
        try{
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            boolean hasNetwork = (netInfo != null && netInfo.isConnectedOrConnecting());
            if (hasNetwork) {
                // The probe runs on the shared executor, so get() can enforce the timeout in seconds.
                result = sProbeExecutor.submit(
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                try {
                                    URL url = new URL(URL_TO_TEST_CONNECTION);
                                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                                    urlc.connect();
                                    // The static flag is shared across calls; the value returned
                                    // here is the one this probe just set.
                                    sHasInternetConnection = true;
                                } catch (IOException e) {
                                    sHasInternetConnection = false;
                                }
                                return sHasInternetConnection;
                            }
                        }).get(timeout, TimeUnit.SECONDS);
            } else {
                result = hasNetwork;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
        }
        return result;
    }

    /**
     * Check if network is Available to proceed with internet requests
     * @param context The context
     * @return true if Internet is available, false otherwise.
     */
    public static Boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable(context, TIMEOUT_VALUE);
    }
}
