/*
 * Runs AppBehavior.run with the receiving context on every broadcast it gets, ignoring the
 * intent's action and extras entirely.
 */
package br.com.quadevo.mdm.libs.android.appbehavior.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.quadevo.mdm.libs.android.appbehavior.AppBehavior;

public class MDMAppBehaviorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppBehavior.run(context);
    }
}
