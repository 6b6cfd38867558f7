/*
 * On boot, sends a broadcast to QueueReceiver so requests stored before the restart get another
 * send pass, then runs ConfigManager's boot step; both use the application context.
 */
package br.com.quadevo.mdm.libs.android.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.quadevo.mdm.libs.android.core.ConfigManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sends a broadcast again after reboot to handle pending data
        Intent mainBroadcast = new Intent(context, QueueReceiver.class);
        context.getApplicationContext().sendBroadcast(mainBroadcast);

        ConfigManager.onBoot(context.getApplicationContext());
    }
}
