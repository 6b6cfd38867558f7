/*
 * Sends one HTTP request on the calling thread and reports the result through a ResponseListener.
 * request opens the connection, writes an optional UTF-8 JSON body and reads either the normal or
 * the error stream. Only a 2xx answer whose text is a JSON object becomes a response. It then
 * calls exactly one of onSuccess, onFailure or onError, and calls onComplete after it even when
 * that callback throws.
 */
package br.com.quadevo.mdm.libs.android.core.network;

import android.content.Context;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;

import com.lge.advertisementwidget.util.ServerSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronous JSON requests on the calling thread. Every address goes through the server setting
 * (lge.server), and the listener always gets onComplete last.
 */
public final class HttpClient {

    /**
     * Used for both connecting and reading, so a stalled request ends in onFailure after 30 s at
     * either stage.
     */
    private static final int TIMEOUT_MS = 30000;

    public enum HttpMethod {
        GET, POST, PUT, PATCH, DELETE;

        /** Case-insensitive; an unknown or null name gives POST. */
        public static HttpMethod fromName(String name) {
            // equalsIgnoreCase(null) is false, so a null name falls through to POST like an
            // unknown one: "get" gives GET, and "FETCH" gives POST.
            for (HttpMethod method : values()) {
                if (method.name().equalsIgnoreCase(name)) {
                    return method;
                }
            }
            return POST;
        }
    }

    private HttpClient() {
    }

    public static void request(Context context, String body, String url, HttpMethod method, ResponseListener listener) {
        // -1 means no status was obtained, and it stays so until getResponseCode returns.
        int code = -1;
        JSONObject response = null;
        HttpURLConnection connection = null;
        try {
            // The URL is passed through ServerSetting.apply before it is opened. A malformed
            // result throws MalformedURLException, which is an IOException, so the request ends in
            // onFailure.
            connection = (HttpURLConnection) new URL(ServerSetting.apply(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // A fixed length sends a Content-Length header and streams the body instead of
                // buffering it in the connection.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            code = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which may be null; read then
            // returns an empty string.
            String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code >= 200 && code < 300) {
                try {
                    // An empty or blank 2xx body counts as {}, so a 204 reaches onSuccess with an
                    // empty object. Text that is not a JSON object leaves response null.
                    response = new JSONObject(text.trim().isEmpty() ? "{}" : text);
                } catch (JSONException e) {
                    Logger.log(e, "mdm-core", Log.INFO);
                }
            }
        } catch (IOException | RuntimeException e) {
            Logger.log(e, "mdm-core", Log.INFO);
            // Resets code so that a failure after a status was read, such as while reading the
            // body, is reported through onFailure rather than onError.
            code = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A 200 with valid JSON goes to onSuccess. A 200 with bad JSON, or a 404, goes to onError
        // with that code. An exception, or -1 from getResponseCode, goes to onFailure.
        try {
            if (response != null) {
                listener.onSuccess(response);
            } else if (code == -1) {
                listener.onFailure();
            } else {
                listener.onError(code);
            }
        } finally {
            listener.onComplete();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // Closes the stream when done. The bytes are decoded as UTF-8 whatever charset the server
        // declared.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
