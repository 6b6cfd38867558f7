/*
 * Handles connectivity broadcasts that carry network info. When the reported network is connected,
 * it waits DELAY_TO_WIFI_CONNECT ms. It then starts WidgetService only if Wi-Fi is connected and
 * the service is not already running.
 */
package com.lge.advertisementwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lge.advertisementwidget.service.WidgetService;
import com.lge.advertisementwidget.util.Utils;

public class WifiChangeReceiver extends BroadcastReceiver {

    //When the device is connected to Wi-Fi, waits half a second before checking because the broadcast is
    //received a little bit earlier.
    public final static int DELAY_TO_WIFI_CONNECT = 500;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i("WifiChangeReceiver","onRunTask" );

        final NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (info != null) {
            if (info.isConnected()) {
                try {
                    // Blocks onReceive, which runs on the main thread, for 500 ms. Any connected
                    // network reaches this wait, not only Wi-Fi; a mobile connection then fails
                    // the Wi-Fi check and starts nothing.
                    Thread.sleep(DELAY_TO_WIFI_CONNECT);

                    final boolean isWifiConnected = Utils.isWifiConnected();
                    // The running check keeps a second start intent from being queued while the
                    // service is still working.
                    if(isWifiConnected && !Utils.isServiceRunning(WidgetService.class)){
                        final Intent mIntent = new Intent(context, WidgetService.class);
                        context.startService(mIntent);
                    }

                } catch (InterruptedException e) {
                    // An interrupt skips the service start entirely.
                    e.printStackTrace();
                }
            }
        }
    }
}
