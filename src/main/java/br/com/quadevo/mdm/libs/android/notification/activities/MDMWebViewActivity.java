/*
 * Shows a notification's web content inside a WebView. onPostCreate and onNewIntent both call
 * setupWebView, which takes the web view data from the notification payload (and records an open)
 * or from a direct web view extra, closes when neither is present, and otherwise lays out the
 * screen. A background thread follows one redirect and adds the advertising id, then the UI thread
 * loads the page; links that don't contain that final URL are sent to an external app. The inbox
 * also uses the two static helpers to prepare Custom Tab URLs.
 */
package br.com.quadevo.mdm.libs.android.notification.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.quadevo.mdm.libs.android.R;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.UserStorage;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.notification.IntentHelper;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class MDMWebViewActivity extends AppCompatActivity {
  /**
   * Stops setupWebView from running again while it is active. It is cleared when setupWebView
   * returns, which can happen before the background load finishes.
   */
  private Boolean loading = false;

  /**
   * Adds an adid query parameter from the stored user, so a URL with query x=1 ends with
   * x=1&adid=ID. Without a stored user, the URL is parsed and returned without the parameter.
   */
  public static String appendAdvertisingId(Context context, String url) {
    MDMUser user = UserStorage.getUser(context);
    Uri uri;

    if (user != null) {
      uri = Uri.parse(url).buildUpon().appendQueryParameter("adid", user.getAdvertisingId()).build();
    } else {
      uri = Uri.parse(url);
    }

    return uri.toString();
  }

  /**
   * Makes one request with no proxy and without following redirects, and returns the Location
   * header if there is one, otherwise the input. Only one hop is resolved, and any failure,
   * including a malformed URL, is logged and returns the input.
   */
  public static String resolveRedirect(String url) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url)
          .openConnection(Proxy.NO_PROXY);
      connection.setInstanceFollowRedirects(false);

      String location = connection.getHeaderField("Location");
      connection.disconnect();

      return location != null ? location : url;
    } catch (Throwable t) {
      Logger.log(t, "mdm-notification", Log.INFO);
      return url;
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView() {
    // Avoid repeated loads
    if (loading) {
      return;
    }

    loading = true;

    try {
      // Obtain the MDMWebView data based on the event that sent the user here
      MDMWebView webView;
      // The notification payload takes priority and also records the open; otherwise a plain web
      // view extra is used as given.
      if (IntentHelper.hasNotificationData(getIntent())) {
        MDMData data = IntentHelper.getNotificationData(getIntent());
        IntentHelper.registerOpen(data, null, getApplicationContext());
        webView = data.getContent().getWebView();
      } else if (IntentHelper.hasWebView(getIntent())) {
        webView = IntentHelper.getWebView(getIntent());
      } else {
        webView = null;
      }

      // Just close if there's no web view to show
      if (webView == null) {
        // With nothing to show, the screen closes through onBackPressed.
        onBackPressed();
        return;
      }

      // Set the layout
      setContentView(R.layout.activity_web_view);
      ((TextView) findViewById(R.id.mbhWebViewTitle)).setText(webView.getTitle());
      // Hides the framework action bar if there is one; the layout's own view carries the title.
      if (getActionBar() != null) {
        getActionBar().hide();
      }

      final WebView browser = findViewById(R.id.mbhWebView);
      browser.getSettings().setJavaScriptEnabled(true);
      browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

      // Resolve the redirects before loading the WebView
      final String url = webView.getUrl();
      // The redirect lookup does network I/O, so it runs off the UI thread, and the WebView is
      // touched only inside runOnUiThread.
      new Thread() {
        @Override
        public void run() {
          try {
            final String finalUrl = resolveRedirect(url);
            final String pageUrl = appendAdvertisingId(getApplicationContext(), finalUrl);

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  browser.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String webUrl) {
                      // URLs that contain the final loaded URL stay inside the WebView, which
                      // includes reloads and fragments of the same page. Any other URL opens
                      // externally and this screen closes, when an app can open it.
                      if (webUrl != null && webUrl.contains(pageUrl)) {
                        // Returning false lets the WebView load the link itself.
                        return false;
                      }

                      // Otherwise we assume its a third party url and send it to external viewer
                      Intent intent = new Intent(Intent.ACTION_VIEW);
                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      intent.setData(Uri.parse(webUrl));
                      try {
                        startActivity(intent);
                      } catch (ActivityNotFoundException e) {
                        // No app handles this link, so the page stays open.
                        Logger.log(e, "mdm-notification", Log.INFO);
                        return true;
                      }
                      finish();
                      return true;
                    }

                    @Override
                    public void onPageFinished(WebView webView, String url) {
                      super.onPageFinished(webView, url);
                      // Hides the loading indicator when a page finishes loading.
                      findViewById(R.id.loader).setVisibility(View.INVISIBLE);
                    }
                  });
                  browser.loadUrl(pageUrl);
                } catch (Throwable t) {
                  Logger.log(new Throwable("Error while loading url.", t), "mdm-notification", Log.INFO);
                }
              }
            });
          } catch (Throwable t) {
            Logger.log(new Throwable("Error while setting url.", t), "mdm-notification", Log.INFO);
          }
        }
      }.start();
    } catch (Throwable ex) {
      Logger.log(new Throwable("Error while setting view up.", ex), "mdm-notification", Log.INFO);
    }

    loading = false;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    setupWebView();
  }

  /**
   * Public with a View parameter so that a layout can bind it as a click handler; it closes the
   * screen the same way back does.
   */
  public void close(View view) {
    onBackPressed();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Setup runs once creation completes, and onNewIntent repeats it with each new intent's data.
    setupWebView();
  }
}
