/*
 * Passes every broadcast it receives, whatever its action, to ConfigManager.updateConfig;
 * ConfigJobService sends it such broadcasts.
 */
package br.com.quadevo.mdm.libs.android.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.quadevo.mdm.libs.android.core.ConfigManager;

public class ConfigUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigManager.updateConfig(context);
    }
}
