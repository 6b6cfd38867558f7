package br.com.quadevo.mdm.libs.android.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mdm.sdk.android.libs.core.common.internal.ConfigManager;

public class ConfigUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the context as passed, not the application context.
        ConfigManager.updateConfig(context);
    }
}
