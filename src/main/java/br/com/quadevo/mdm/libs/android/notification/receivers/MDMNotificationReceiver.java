/*
 * Handles a tap on a notification by finding the MDMWebView to show. It takes it either from full
 * notification data, recording the open first, or from a bare web view extra. It then either opens
 * the inbox activity with it, or brings up the app's launcher activity and opens the URL in a
 * Custom Tab over it. Intents with no extras or no web view are ignored.
 */
package br.com.quadevo.mdm.libs.android.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.quadevo.mdm.libs.android.notification.activities.MDMInboxActivity;
import br.com.quadevo.mdm.libs.android.notification.activities.MDMWebViewActivity;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;

import androidx.browser.customtabs.CustomTabsIntent;

import br.com.quadevo.mdm.libs.android.notification.IntentHelper;

public class MDMNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {

            MDMWebView webView = null;
            boolean inbox = false;

            if (IntentHelper.hasNotificationData(intent)) {
                MDMData mdmData = IntentHelper.getNotificationData(intent);
                // The open is recorded before anything is shown. The bare web view branch carries
                // no notification data and records nothing.
                IntentHelper.registerOpen(mdmData, null, context);
                webView = mdmData.getContent().getWebView();
                inbox = mdmData.hasFeature(MDMData.Feature.INBOX);
            } else if (IntentHelper.hasWebView(intent)) {
                webView = IntentHelper.getWebView(intent);
                inbox = IntentHelper.isInboxRequested(intent);
            }

            if (webView == null)
                return;

            // The URL is resolved and tagged here, but the inbox branch passes the MDMWebView
            // itself, so only the Custom Tab uses this value.
            String url = MDMWebViewActivity.resolveRedirect(webView.getUrl());
            url = MDMWebViewActivity.appendAdvertisingId(context.getApplicationContext(), url);

            if (inbox) {
                Intent inboxIntent = new Intent(context.getApplicationContext(), MDMInboxActivity.class);
                inboxIntent.putExtra(IntentHelper.EXTRA_WEB_VIEW, webView);
                // FLAG_ACTIVITY_NEW_TASK is required because a broadcast receiver's context has no
                // task to start an activity in.
                inboxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(inboxIntent);
            } else {
                // The app's launcher activity is started first so the Custom Tab opened next sits
                // on top of it. If the package has no launcher entry, only the tab opens.
                Intent launchIntent = context.getApplicationContext().getPackageManager()
                        .getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
                if (launchIntent != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setShowTitle(true);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                customTabsIntent.launchUrl(context, Uri.parse(url));
            }
        }
    }
}
