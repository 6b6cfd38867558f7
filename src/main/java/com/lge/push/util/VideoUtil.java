/*
 * Classifies addresses with two patterns and expands short links. isVideoUrl and isShortUrl trim
 * the input and require the whole string to match. discoveryLongUrl starts a thread that calls
 * followRedirects, which makes at most MAX_REDIRECTS HEAD requests, and hands the final address to
 * the listener on that thread.
 */
package com.lge.push.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Recognises video links (YouTube) and link-shortener addresses, and follows a short link to the
 * address it stands for.
 */
public class VideoUtil {

    public interface DiscoveryListener {
        void onUrlDiscovery(String url);
    }

    private static final Pattern VIDEO_URL = Pattern.compile(
            "^(https?://)?(www\\.|m\\.)?(youtube\\.com/(watch\\?.*v=|embed/|v/)|youtu\\.be/)[\\w-]+.*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT_URL = Pattern.compile(
            "^(https?://)?(www\\.)?(goo\\.gl|bit\\.ly|tinyurl\\.com|ow\\.ly|t\\.co|is\\.gd|migre\\.me)/.+",
            Pattern.CASE_INSENSITIVE);
    private static final int MAX_REDIRECTS = 5;
    private static final int TIMEOUT_MS = 10000;

    public static boolean isVideoUrl(String url) {
        return url != null && VIDEO_URL.matcher(url.trim()).matches();
    }

    public static boolean isShortUrl(String url) {
        return url != null && SHORT_URL.matcher(url.trim()).matches();
    }

    /**
     * Follows the redirects of url on a background thread and hands the last address to the
     * listener there; an address that can't be reached is handed on as it is.
     */
    public static void discoveryLongUrl(final String url, final DiscoveryListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener runs on this background thread, so anything touching views must be
                // posted to the main thread.
                listener.onUrlDiscovery(followRedirects(url));
            }
        }).start();
    }

    private static String followRedirects(String url) {
        String current = url.trim().matches("(?i)^https?://.*") ? url.trim() : "http://" + url.trim();
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                // Redirects are followed by hand so each Location can be seen and counted; HEAD
                // asks for headers without a body.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("HEAD");
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (status < 300 || status >= 400 || location == null) {
                    break;
                }
                current = new URL(new URL(current), location).toString();
            } catch (IOException e) {
                break;
            }
        }
        return current;
    }
}
