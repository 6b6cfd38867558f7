/*
 * Downloads a file from an HTTP or HTTPS URL on an AsyncTask and hands the result to a listener on
 * the main thread. Each download call builds a task that picks a plain or TLS connection by the
 * URL prefix. The task streams the body into a freshly created file in chunks of up to 1024 bytes,
 * while a watchdog thread drops the connection if the transfer outlasts its limit. A cancel
 * counter on the manager is shared by all tasks, so cancelDownload stops every task started before
 * it and silences their callbacks.
 */
package com.lge.push.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;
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
 * One instance can run several downloads at once; they share the listener, the cancel counter and
 * the two connection fields.
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";

    private static final int ONE_SECOND_IN_MILLI = 1000;

    /**
     * 15 000 ms allowed to establish the connection.
     */
    private static final int CONNECT_TIMEOUT = ONE_SECOND_IN_MILLI * 15;

    /**
     * 120 000 ms allowed between reads, so a stall of more than two minutes ends the transfer with
     * a timeout.
     */
    private static final int READ_TIMEOUT = ONE_SECOND_IN_MILLI * 120;

    /**
     * Counted in watchdog steps of one second each, so a whole transfer gets at most 300 s, five
     * minutes, before it is disconnected, however steadily data arrives.
     */
    private static final int DOWNLOAD_TIMEOUT = 300;

    /**
     * The connection of the current transfer. Each watchdog thread keeps its own copy of the
     * connection it was started for, so it never disconnects a later download.
     */
    private HttpsURLConnection mSecurityConn;
    /**
     * Used by plain HTTP transfers and set anew at the start of each one.
     */
    private HttpURLConnection mUnsecurityConn;
    /**
     * Counts cancelDownload calls. Each task notes the count in onPreExecute and stops once it
     * changes, so a cancel stops the downloads already started, not the ones started after it.
     */
    private volatile int mCancelCount;

    /**
     * Called at most once per task, on the main thread, and never for a cancelled task.
     */
    private OnDownloadCompleteListener mOnDownloadCompleteListener;

    /**
     * The listener is required, because onPostExecute calls it without a null check.
     */
    public DownloadManager(OnDownloadCompleteListener onDownloadCompleteListener) {
        mOnDownloadCompleteListener = onDownloadCompleteListener;
    }

    /**
     * Example: the count is 2 and task A records 2; a cancel makes it 3, so A's read loop sees 3
     * != 2 and stops. A task B started afterwards records 3 and runs normally.
     */
    public void cancelDownload() {
        mCancelCount++;
    }

    /**
     * @param url : URL from where to download
     * @param savePath : directory where file has to be saved
     * @param saveName : name of the file, that will be used to save the file with
     */
    public void download(final String url, final String savePath, final String saveName) {

        Log.d(TAG, "-->download, url:" + url);

        // A new task is built for each call, because an AsyncTask instance can be executed only
        // once.
        AsyncTask<String, Void, Void> downloadTask = new AsyncTask<String, Void, Void>() {
            // Built with id 0 by the three-argument constructor and passed to the listener on
            // success.
            private DownloadableFile mCurrentDownload;
            // Set when the transfer failed, so onPostExecute reports null instead of the file.
            private boolean mFailed;
            // The cancel count when this download was started; the download is cancelled once
            // mCancelCount differs from it.
            private int mCancelsAtStart;

            // Runs on the calling thread before doInBackground, so the count is noted before any
            // reading starts.
            @Override
            protected void onPreExecute() {
                mCancelsAtStart = mCancelCount;
                mCurrentDownload = new DownloadableFile(url, savePath, saveName);
            }

            @Override
            protected Void doInBackground(String... params) {

                // These shadow the captured method arguments but hold the same values, passed in
                // through execute.
                String url = params[0];
                String savePath = params[1];
                String saveName = params[2];

                // SSL support
                if (url.startsWith("https")) {
                    // The prefix test is case-sensitive, so any other scheme text, including an
                    // uppercase one, takes the plain path.
                    executeSecurePost(url, savePath, saveName);
                } else {
                    executeUnsecurePost(url, savePath, saveName);
                }
                return null;
            }

            // Streams the HTTP response into savePath + saveName. On an IOException the listener
            // gets null, from onPostExecute.
            private synchronized void executeUnsecurePost(String url, String savePath, String saveName) {

                FileOutputStream output = null;
                InputStream input = null;
                CancellableThread timeoutThread = null;

                // Cleared first so that, if the URL or openConnection throws, the finally block
                // finds null and does not disconnect an earlier connection.
                mUnsecurityConn = null;

                try {
                    Log.d(TAG, "Downloading message " + url);
                    URL _url = new URL(url);
                    mUnsecurityConn = (HttpURLConnection) _url.openConnection();

                    mUnsecurityConn.setConnectTimeout(CONNECT_TIMEOUT);
                    mUnsecurityConn.setReadTimeout(READ_TIMEOUT);

                    // establish connection
                    mUnsecurityConn.connect();

                    // set input stream
                    input = mUnsecurityConn.getInputStream();

                    // get total size of the data
                    int fileSize = mUnsecurityConn.getContentLength();

                    // If mkdirs cannot create the directory, the later createNewFile or
                    // FileOutputStream throws and the download fails through mFailed.
                    File filePath = new File(savePath);
                    if (!filePath.exists()) {
                        filePath.mkdirs();
                    }

                    // The name is appended with no separator, so savePath must end in one; for
                    // example "/sdcard/push/" + "a.jpg" gives /sdcard/push/a.jpg.
                    File file = new File(savePath + saveName);
                    // Replacing any old file means the append-mode stream opened below starts
                    // writing at byte 0.
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();

                    final HttpURLConnection conn = mUnsecurityConn;
                    // Polls once a second, so a cancel is seen within about a second. The finally
                    // block disconnects on every exit except a cancelled one, which includes
                    // running the full 300 s and being interrupted.
                    timeoutThread = new CancellableThread() {

                        @Override
                        public void run() {
                            try {
                                for (int i = 0; i < DOWNLOAD_TIMEOUT; i++) {
                                    try {
                                        Thread.sleep(ONE_SECOND_IN_MILLI);
                                        Log.d(TAG, "Waiting for " + i + " seconds");
                                        if (isCancelled) { // controlled exit
                                            return;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                            } finally {
                                if (!isCancelled) {
                                    Log.d(TAG, "Message timeout");
                                    conn.disconnect();
                                }
                            }
                        }
                    };
                    // Started only after connect and getInputStream have returned, so those steps
                    // are bounded by the connect and read timeouts alone.
                    timeoutThread.start();

                    output = new FileOutputStream(savePath + saveName, true);

                    byte data[] = new byte[1024];

                    int numDataRead = 0;
                    int numReadSum = 0;

                    // Stops at the declared length or at end of stream, whichever comes first. For
                    // example, a length of 2500 takes reads of 1024, 1024 and 452. An unknown
                    // length (-1) reads until the end of the stream.
                    while ((fileSize < 0 || numReadSum < fileSize) && numDataRead != -1) {

                        // A cancel ends the loop without an exception, so mFailed stays false and
                        // the partial file stays on disk; onPostExecute then skips the listener
                        // because the counts differ.
                        if (mCancelCount != mCancelsAtStart) {
                            break;
                        }

                        // Blocks up to READ_TIMEOUT for data; a return of -1 at end of stream ends
                        // the loop at the next test.
                        numDataRead = input.read(data);
                        if (numDataRead > -1) {
                            output.write(data, 0, numDataRead);
                            numReadSum += numDataRead;
                        }
                    }
                    // Reached on every normal loop exit, including a cancel or a body shorter than
                    // the declared length.
                    Log.d(TAG, "Download completed");
                    output.flush();
                } catch (IOException e) {
                    Log.e(TAG, "error: " + e);
                    // The failure is reported once, from onPostExecute.
                    mFailed = true;
                } finally {
                    // The watchdog must be cancelled before the disconnect. Otherwise it would
                    // later disconnect and log a timeout for a download that already ended.
                    if (timeoutThread != null) {
                        timeoutThread.cancel();
                    }
                    if (mUnsecurityConn != null) {
                        mUnsecurityConn.disconnect();
                    }
                    // The streams are closed after the disconnect; close errors are only logged
                    // and leave mFailed unchanged.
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
                }
            }

            // Follows the same flow as the plain path, plus the TLS setup below; any failure,
            // including the certificate and key exceptions, sets mFailed.
            private synchronized void executeSecurePost(String url, String savePath, String saveName) {
                mSecurityConn = null;
                FileOutputStream output = null;
                InputStream input = null;
                CancellableThread timeoutThread = null;

                try {
                    Log.d(TAG, "Downloading message " + url);

                    URL _url = new URL(url);
                    mSecurityConn = (HttpsURLConnection) _url.openConnection();

                    mSecurityConn.setConnectTimeout(CONNECT_TIMEOUT);
                    mSecurityConn.setReadTimeout(READ_TIMEOUT);
                    // Host names are checked by the verifier from SSLUtils rather than by the
                    // platform default.
                    mSecurityConn.setHostnameVerifier(SSLUtils.getInstance().getHostnameVerifier());

                    // A missing config yields an empty base URL, which selects the default socket
                    // factory below.
                    String baseUrl =
                            PushController.getInstance().getConfig() != null ? PushController.getInstance().getConfig()
                                    .getBaseUrl() : "";
                    // The app's own socket factory is used only when the configured base URL is
                    // HTTPS; the download URL itself does not decide this.
                    if (baseUrl.startsWith("https")) {
                        mSecurityConn.setSSLSocketFactory(
                                SSLUtils.getInstance().getSSLSocketFactory(PusherApplication.getInstance().getApplicationContext()));
                    } else {
                        mSecurityConn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                    }

                    // establish connection
                    mSecurityConn.connect();

                    // set input stream
                    input = mSecurityConn.getInputStream();

                    // get total size of the data
                    int fileSize = mSecurityConn.getContentLength();

                    File filePath = new File(savePath);
                    if (!filePath.exists()) {
                        filePath.mkdirs();
                    }

                    File file = new File(savePath + saveName);
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();

                    final HttpsURLConnection conn = mSecurityConn;
                    timeoutThread = new CancellableThread() {

                        @Override
                        public void run() {
                            try {
                                for (int i = 0; i < DOWNLOAD_TIMEOUT; i++) {
                                    try {
                                        Thread.sleep(ONE_SECOND_IN_MILLI);
                                        Log.d(TAG, "Waiting for " + i + " seconds");
                                        if (isCancelled) { // controlled exit
                                            return;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                            } finally {
                                if (!isCancelled) {
                                    Log.d(TAG, "Message timeout");
                                    conn.disconnect();
                                }
                            }
                        }
                    };
                    timeoutThread.start();

                    output = new FileOutputStream(savePath + saveName, true);

                    byte data[] = new byte[1024];

                    int numDataRead = 0;
                    int numReadSum = 0;

                    // Same bounds as the plain loop: it stops at the declared length, at end of
                    // stream or on a cancel.
                    while ((fileSize < 0 || numReadSum < fileSize) && numDataRead != -1) {

                        if (mCancelCount != mCancelsAtStart) {
                            break;
                        }
                        numDataRead = input.read(data);
                        if (numDataRead > -1) {
                            output.write(data, 0, numDataRead);
                            numReadSum += numDataRead;
                        }
                    }
                    Log.d(TAG, "Download completed");
                    output.flush();
                } catch (IOException e) {
                    Log.e(TAG, "error: " + e);
                    mFailed = true;
                } catch (CertificateException e) {
                    e.printStackTrace();
                    mFailed = true;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    mFailed = true;
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                    mFailed = true;
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    mFailed = true;
                } finally {
                    if (timeoutThread != null) {
                        timeoutThread.cancel();
                    }
                    if (mSecurityConn != null) {
                        mSecurityConn.disconnect();
                    }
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
                }
            }

            // Runs on the main thread. Unless the download was cancelled, the listener gets null
            // after an error and the file object otherwise.
            @Override
            protected void onPostExecute(Void result) {
                // The start count is compared, not a flag, so a cancel made after reading finished
                // but before this runs still suppresses the callback.
                if (mCancelCount == mCancelsAtStart) {

                    mOnDownloadCompleteListener.onDownloadComplete(mFailed ? null : mCurrentDownload);
                    // Drops the task's reference once the object has been handed to the listener.
                    mCurrentDownload = null;
                }
            }
        };
        downloadTask.execute(url, savePath, saveName);
    }

    /**
     * A flag-based stop for the watchdog; cancel does not interrupt it, so the thread notices only
     * after its current one-second sleep.
     */
    private class CancellableThread extends Thread {
        boolean isCancelled = false;

        public void cancel() {
            isCancelled = true;
        }
    }

    /**
     * Receives null on failure and otherwise the object describing the saved file.
     */
    public interface OnDownloadCompleteListener {
        void onDownloadComplete(DownloadableFile file);
    }

}
