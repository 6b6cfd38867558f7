/*
 * Sends a JSON POST off the main thread and passes the result to an optional listener. Subclasses
 * supply the target through getPostUrl and the body through buildPostData. createAsyncPost stores
 * the listener and starts an AsyncTask whose background step calls post, which picks the TLS path
 * or the plain path by the URL's prefix. Both paths write the body, read the status code and hand
 * it to processResponse, which turns it into a listener call; failures during setup also report
 * null. The listener field is shared state that each createAsyncPost call overwrites, so
 * overlapping posts on one instance report to whichever listener was set last.
 */
package com.lge.push.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;
import com.lge.push.util.SSLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushGenericPost {

    public final static String TAG = "PushGenericPost";
    /**
     * Passed to the listener in place of a body when the server answers 408 or 504.
     */
    public final static String TIMEOUT = "TIMEOUT";
    /**
     * Read from the worker thread while a post runs; when it is null, results are dropped.
     */
    protected OnServerResponseListener onServerResponseListener;

    /**
     * Starts a post whose outcome no one receives.
     */
    public void createAsyncPost() {
        createAsyncPost(null);
    }

    public void createAsyncPost(OnServerResponseListener onServerResponseListener) {
        this.onServerResponseListener = onServerResponseListener;

        // The task always returns "ok" and does not override onPostExecute, so the outcome reaches
        // the caller only through the listener.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    post();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "ok";
            }
        };
        asyncTask.execute(null, null, null);
    }

    private void post() throws JSONException, NullPointerException {
        if (getPostUrl().startsWith("https"))
            securePost();
        else
            unsecurePost();
    }

    private void securePost() throws JSONException {
        URL url = null;
        try {
            // On a malformed URL url stays null, openConnection then throws, and the outer catch
            // reports null to the listener.
            url = new URL(getPostUrl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpsURLConnection con = null;
        try {
            con = (HttpsURLConnection) url.openConnection();

            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod("POST");

            // The hostname verifier is always set, but the socket factory only when the configured
            // base URL is also https; with no config, baseUrl stays empty and the platform's
            // default factory is used.
            con.setHostnameVerifier(SSLUtils.getInstance().getHostnameVerifier());
            String baseUrl = "";
            if (PushController.getInstance().getConfig() != null) {
                baseUrl = PushController.getInstance().getConfig().getBaseUrl();
            }
            if (baseUrl.startsWith("https"))
                con.setSSLSocketFactory(SSLUtils.getInstance().getSSLSocketFactory(getApplicationContext()));

            JSONObject jsonParam = buildPostData();

            Log.d(TAG, jsonParam.toString());

            OutputStreamWriter out = null;
            // A failed write is only printed, and the flow still goes on to read the response
            // code.
            try {
                out = new OutputStreamWriter(con.getOutputStream());
                out.write(jsonParam.toString());
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                // An IOException from close escapes the inner try, because the inner catch does
                // not cover the finally block; the outer catch then reports null.
                if (out != null)
                    out.close();
            }

            // If no status is read, the value stays 0, and processResponse treats it like any
            // other unexpected code and reports null.
            int httpResult = 0;
            try {
                httpResult = con.getResponseCode();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }

            Log.d(TAG, httpResult + "");

            processResponse(con, httpResult);

        } catch (Exception e) {
            e.printStackTrace();
            if (onServerResponseListener != null)
                onServerResponseListener.onServerResponse(null);
        } finally {
            // Runs after processResponse has read the body, so the stream is consumed before the
            // connection is released.
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * Same flow as securePost without TLS setup; a NullPointerException during the write is not
     * caught locally but still ends in the outer catch, which reports null to the listener.
     */
    private void unsecurePost() throws JSONException {
        URL url = null;
        try {
            url = new URL(getPostUrl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();

            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod("POST");

            JSONObject jsonParam = buildPostData();

            Log.d(TAG, jsonParam.toString());

            OutputStreamWriter out = null;
            try {
                out = new OutputStreamWriter(con.getOutputStream());
                out.write(jsonParam.toString());
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null)
                    out.close();
            }

            int httpResult = 0;
            try {
                httpResult = con.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(TAG, httpResult + "");

            processResponse(con, httpResult);

        } catch (Exception e) {
            e.printStackTrace();
            if (onServerResponseListener != null)
                onServerResponseListener.onServerResponse(null);
        } finally {
            if (con != null)
                con.disconnect();
        }
    }


    /**
     * Reads the body only on 200, line by line, and adds a newline after each line, so a body
     * "a\r\nb" reaches the listener as "a\nb\n".
     */
    private void processResponse(HttpURLConnection con, int httpResult) {
        StringBuilder sb = new StringBuilder();

        try {
            if (httpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                Log.d(TAG, sb.toString());
                Log.d(TAG, con.getResponseMessage());
                if (onServerResponseListener != null)
                    onServerResponseListener.onServerResponse(sb.toString());

                br.close();
            } else if (httpResult == HttpURLConnection.HTTP_CLIENT_TIMEOUT || httpResult == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                if (onServerResponseListener != null)
                    onServerResponseListener.onServerResponse(TIMEOUT);
                Log.d(TAG, ">>> " + con.getResponseMessage());
            } else {
                if (onServerResponseListener != null)
                    onServerResponseListener.onServerResponse(null);
                Log.d(TAG, ">>> " + con.getResponseMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "> IOException: " + e.getMessage());
            if (onServerResponseListener != null)
                onServerResponseListener.onServerResponse(null);
        }
    }

    /**
     * Supplies the context that securePost passes to SSLUtils to build the socket factory.
     */
    public Context getApplicationContext() {
        return PusherApplication.getInstance().getApplicationContext();
    }

    /**
     * May throw JSONException, which ends the post in the outer catch; the listener then gets
     * null.
     */
    public abstract JSONObject buildPostData() throws JSONException;

    /**
     * Its scheme picks the transport in post, which calls startsWith on it directly, so it must
     * not return null.
     */
    public abstract String getPostUrl();

    /**
     * Called on the AsyncTask worker thread, not the main thread, so UI work in an implementation
     * has to be posted back.
     */
    public interface OnServerResponseListener {
        public void onServerResponse(String data);
    }
}
