/*
 * Downloads one file from a URL to path plus name on an AsyncTask and reports the outcome to an
 * OnDownloadCompleteListener. Each download call starts its own task. onPreExecute resets the
 * cancel flag and records the target, doInBackground picks the https or plain routine by URL
 * prefix, and onPostExecute hands back the DownloadableFile, or null when the transfer threw. Both
 * routines stream the body in 1 KB chunks into a freshly recreated file, while a CancellableThread
 * watchdog disconnects if the transfer outlasts 300 seconds. The connection fields and the cancel
 * flag belong to the manager, so every task it starts shares them.
 */
package com.lge.advertisementwidget.core.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.model.DownloadableFile;
import com.lge.push.util.SSLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

/**
 * DownloadManager class
 * A helper class that is used to download files
 */

public class DownloadManager {

    private OnDownloadCompleteListener mOnDownloadCompleteListener;
    /**
     * Each holds the connection of the most recently started transfer of its kind, and the finally
     * blocks disconnect it.
     */
    private HttpsURLConnection mHttpsConnection = null;
    private HttpURLConnection mHttpConnection = null;
    /**
     * The copy loops check this after each chunk and onPostExecute checks it too; when true, the
     * loop stops and no completion callback is made. It is reset to false at the start of each
     * download.
     */
    private boolean mCancelDownloads;

    public DownloadManager(OnDownloadCompleteListener listener) {
        this.mOnDownloadCompleteListener = listener;
    }

    /**
     * path is joined to name by plain concatenation, so it must end with a separator, for example
     * "/sdcard/ads/" plus "a.zip". The method returns at once, and the listener is called later on
     * the main thread.
     */
    public void download(String url, String path, String name) {
        Log.d("DownloadManager", "-->download, url:" + url);
        AsyncTask<String, Void, Void> downloadTask = new AsyncTask<String, Void, Void>() {
            // Created in onPreExecute and passed to the listener unless the transfer failed;
            // cleared after reporting.
            private DownloadableFile mCurrentDownload;
            // Set when the transfer failed, so onPostExecute reports null instead of the file.
            private boolean mFailed;

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread before the background work, so the flag is
                // cleared before any copy loop reads it.
                mCancelDownloads = false;
                mCurrentDownload = new DownloadableFile(url, path, name);
            }

            @Override
            protected Void doInBackground(String... params) {

                // The parameters arrive in the order passed to execute: url, path, name.
                String url = params[0];
                String path = params[1];
                String name = params[2];

                // Only URLs beginning with "https" take the TLS routine; every other URL is cast
                // to HttpURLConnection.
                if (url.startsWith("https")) {
                    executeSafePost(url, path, name);
                } else {
                    executeUnsafePost(url, path, name);
                }
                return null;
            }

            private void executeUnsafePost(String url, String path, String name) {
                InputStream input = null;
                FileOutputStream output = null;
                CancellableThread timeoutThread = null;
                try {
                    Log.d("DownloadManager", " Downloading package " + url);
                    URL resourceUrl = new URL(url);
                    mHttpConnection = (HttpURLConnection) resourceUrl.openConnection();
                    // Allows 15 s to connect and 120 s for each single read; the watchdog
                    // separately bounds the whole transfer.
                    mHttpConnection.setConnectTimeout(15000);
                    mHttpConnection.setReadTimeout(120000);
                    mHttpConnection.connect();
                    input = mHttpConnection.getInputStream();
                    // getContentLength returns -1 when the server sends no length, and the loop
                    // then reads until end of stream.
                    int lengthOfFile = mHttpConnection.getContentLength();
                    File filePath = new File(path);
                    if (!filePath.exists()) filePath.mkdirs();
                    File packageFile = new File(path + name);
                    // Any existing file is deleted and recreated empty, so the append-mode stream
                    // opened below writes from the start rather than after old content.
                    if (packageFile.exists()) packageFile.delete();
                    packageFile.createNewFile();
                    // Disconnects the connection if the download is not finished within 300 seconds
                    final HttpURLConnection connection = mHttpConnection;
                    // The connection is copied into a final local so the watchdog disconnects this
                    // transfer's connection even if the shared field is later reassigned.
                    timeoutThread = new CancellableThread() {
                        @Override
                        public void run() {
                            // Sleeps in steps of 1 s, up to 300 steps, and checks the flag after
                            // each step, so a cancel takes effect within about a second. If it is
                            // never cancelled, it disconnects the captured connection from outside
                            // the read.
                            for (int i = 0; i < 300; i++) {
                                try {
                                    Thread.sleep(1000);
                                    Log.d("DownloadManager", "Waiting for " + i + " seconds");
                                    if (isCancelled) break;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!isCancelled) {
                                Log.d("DownloadManager", "Package timeout");
                                connection.disconnect();
                            }
                        }
                    };
                    timeoutThread.start();
                    output = new FileOutputStream(path + name, true);
                    int count = 0;
                    int total = 0;
                    byte[] buffer = new byte[1024];
                    // The loop stops when total reaches the declared length, when read returns -1,
                    // or when downloads are cancelled. Example: with a length of 2500 and full
                    // buffers, reads of 1024, 1024 and 452 bytes bring total to 2500 and end the
                    // loop; with a length of -1, only end of stream or cancellation stops it.
                    while ((lengthOfFile < 0 || total < lengthOfFile) && count != -1 && !mCancelDownloads) {
                        count = input.read(buffer);
                        if ((count > -1)) {
                            output.write(buffer, 0, count);
                            total += count;
                        }
                    }
                    Log.d("DownloadManager", "Download completed");
                    output.flush();
                } catch (IOException e) {
                    Log.e("DownloadManager", "error: " + e);
                    // Makes onPostExecute report null; any partial file stays on disk.
                    mFailed = true;
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cancelling the watchdog keeps it from disconnecting after the transfer has
                    // ended; the connection is then closed whatever the outcome.
                    if (timeoutThread != null) timeoutThread.cancel();
                    if (mHttpConnection != null) mHttpConnection.disconnect();
                }
            }

            private void executeSafePost(String url, String path, String name) {
                InputStream input = null;
                FileOutputStream output = null;
                CancellableThread timeoutThread = null;

                try {
                    Log.d("DownloadManager", " Downloading package " + url);
                    URL resourceUrl = new URL(url);

                    mHttpsConnection = (HttpsURLConnection) resourceUrl.openConnection();
                    mHttpsConnection.setConnectTimeout(15000);
                    mHttpsConnection.setReadTimeout(120000);
                    // The hostname verifier always comes from SSLUtils, but the socket factory
                    // depends on the scheme of WidgetApplication.BASE_URL, not of the download
                    // URL. An https base URL gets the SSLUtils factory built with the application
                    // context; otherwise the platform default is used.
                    mHttpsConnection.setHostnameVerifier(SSLUtils.getInstance().getHostnameVerifier());
                    if (WidgetApplication.BASE_URL.startsWith("https:")) {
                        mHttpsConnection.setSSLSocketFactory(SSLUtils.getInstance().
                                getSSLSocketFactory(WidgetApplication.getInstance().getApplicationContext()));
                    } else {
                        mHttpsConnection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                    }

                    // getInputStream opens the connection implicitly, so no explicit connect call
                    // is needed on this path.
                    input = mHttpsConnection.getInputStream();
                    int lengthOfFile = mHttpsConnection.getContentLength();
                    File filePath = new File(path);
                    if (!filePath.exists()) filePath.mkdirs();
                    File packageFile = new File(path + name);
                    if (packageFile.exists()) packageFile.delete();
                    packageFile.createNewFile();
                    // Disconnects the connection if the download is not finished within 300 seconds
                    final HttpsURLConnection connection = mHttpsConnection;
                    timeoutThread = new CancellableThread() {
                        @Override
                        public void run() {
                            for (int i = 0; i < 300; i++) {
                                try {
                                    Thread.sleep(1000);
                                    Log.d("DownloadManager", "Waiting for " + i + " seconds");
                                    if (isCancelled) break;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!isCancelled) {
                                Log.d("DownloadManager", "Package timeout");
                                connection.disconnect();
                            }
                        }
                    };
                    timeoutThread.start();
                    output = new FileOutputStream(path + name, true);
                    int count = 0;
                    int total = 0;
                    byte[] buffer = new byte[1024];
                    while ((lengthOfFile < 0 || total < lengthOfFile) && count != -1 && !mCancelDownloads) {
                        count = input.read(buffer);
                        if ((count > -1)) {
                            output.write(buffer, 0, count);
                            total += count;
                        }
                    }
                    Log.d("DownloadManager", "Download completed");
                    output.flush();
                } catch (IOException e) {
                    Log.e("DownloadManager", "error: " + e);
                    mFailed = true;
                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                    // These come from building the SSLUtils socket factory and are treated as a
                    // failed download.
                    e.printStackTrace();
                    mFailed = true;
                }
                finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (timeoutThread != null) timeoutThread.cancel();
                    if (mHttpsConnection != null) mHttpsConnection.disconnect();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground, and when downloads were cancelled
                // nothing is reported. Only an exception sets mFailed, so any other loop exit
                // counts as success.
                if (!mCancelDownloads) {
                    mOnDownloadCompleteListener.onDownloadComplete(mFailed ? null : mCurrentDownload);
                    mCurrentDownload = null;
                }
            }

        };
        downloadTask.execute(url, path, name);
    }

    /**
     * file is null when the transfer threw an exception.
     */
    public interface OnDownloadCompleteListener {
        void onDownloadComplete(DownloadableFile file);
    }

    /**
     * cancel only sets the flag, so the watchdog notices it after its current one-second sleep
     * ends.
     */
    private class CancellableThread extends Thread {
        boolean isCancelled = false;

        public void cancel() {
            this.isCancelled = true;
        }
    }
}
