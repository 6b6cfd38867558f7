/*
 * Shows a video link in a WebView inside this activity's window. onCreate may cancel the push
 * notification, then places and sizes the window from four bound extras, then loads the address
 * chosen by videoUrl. onDestroy broadcasts VIDEO_CLOSED locally so listeners in the same app learn
 * the popup is gone.
 */
package com.lge.push.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lge.push.R;
import com.lge.push.util.VideoUtil;

/**
 * A small window that plays a video link, over the banner that was tapped when its bounds are
 * given. Closing it tells the widget through the local broadcast "video_closed".
 */
public class VideoPopupActivity extends Activity {

    public static final String VIDEO_CLOSED = "video_closed";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_popup);

        Intent intent = getIntent();
        // clear_notification cancels only notification id 1001, the one fixed in NOTIFICATION_ID.
        if (intent.getBooleanExtra("clear_notification", false)) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
        }
        placeOverBanner(intent);

        WebView webView = (WebView) findViewById(R.id.video_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String url = videoUrl(intent);
        if (url != null) {
            webView.loadUrl(url.startsWith("http") ? url : "http://" + url);
        }
    }

    /**
     * The first of video_url, short_url and URL that is a video link, or the first one given.
     */
    static String videoUrl(Intent intent) {
        // Order matters: video_url, then short_url, then URL. E.g. with video_url missing,
        // short_url "bit.ly/x" and URL "youtu.be/abc", the video check picks URL; if no entry were
        // a video link, "bit.ly/x" would come back as the first non-empty one. All null or empty
        // gives null.
        String[] candidates = {intent.getStringExtra("video_url"), intent.getStringExtra("short_url"),
                intent.getStringExtra("URL")};
        String fallback = null;
        for (String candidate : candidates) {
            if (VideoUtil.isVideoUrl(candidate)) {
                return candidate;
            }
            if (fallback == null && candidate != null && !candidate.isEmpty()) {
                fallback = candidate;
            }
        }
        return fallback;
    }

    private void placeOverBanner(Intent intent) {
        // Placement needs video_left; the other three bounds default to 0 when absent.
        if (!intent.hasExtra("video_left")) {
            return;
        }
        int left = intent.getIntExtra("video_left", 0);
        int top = intent.getIntExtra("video_top", 0);
        int right = intent.getIntExtra("video_right", 0);
        int bottom = intent.getIntExtra("video_bottom", 0);
        // Only a positive width and height move the window. E.g. left 10, top 200, right 310,
        // bottom 400 gives a 300 by 200 window with its top-left corner at (10, 200), because
        // TOP|START makes x and y offsets from that corner.
        if (right > left && bottom > top) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = left;
            params.y = top;
            params.width = right - left;
            params.height = bottom - top;
            getWindow().setAttributes(params);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(VIDEO_CLOSED));
        super.onDestroy();
    }
}
