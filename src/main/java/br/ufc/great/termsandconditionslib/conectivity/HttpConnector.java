/*
 * Builds the request URL, makes one GET with five-second connect and read timeouts, and reads the
 * whole body as UTF-8 text. The finally block disconnects the connection on every path, including
 * the thrown ones.
 */
package br.ufc.great.termsandconditionslib.conectivity;

import android.content.Context;

import com.lge.advertisementwidget.util.ServerSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * GETs the terms service: the address with the language, app name and package name as query
 * parameters. A failed connection or a status other than 2xx is thrown, never returned as a text.
 */
public class HttpConnector {

    private static final int TIMEOUT_MS = 5000;

    private final Context mContext;

    public HttpConnector(Context context) {
        mContext = context;
    }

    public String getStringFromWebService(String address, String lang, String appName, String pkgName) throws IOException {
        // Each value is form-encoded, e.g. a space becomes "+", so a value holding spaces or "&"
        // cannot break the query.
        String query = "lang=" + URLEncoder.encode(lang, "UTF-8")
                + "&app=" + URLEncoder.encode(appName, "UTF-8")
                + "&pkg=" + URLEncoder.encode(pkgName, "UTF-8");
        // Only the address goes through ServerSetting.apply; the query is added after it.
        URL url = new URL(ServerSetting.apply(address) + "?" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request and waits for the status, so the timeouts have to
            // be set before this call.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Terms service answered " + status + " for " + address);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // All bytes are gathered before decoding, so a multi-byte character split across
                // two reads still decodes whole.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
