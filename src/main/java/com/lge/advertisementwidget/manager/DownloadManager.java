/*
 * Downloads one URL to a file at a time per call, using an AsyncTask. The download runs in the
 * background and the result goes to the listener on the UI thread. The scheme picks a plain HTTP
 * or an HTTPS path. Both paths open the connection, recreate the target file, and start a watchdog
 * thread that disconnects after about 300 seconds. They then copy the stream in 1 KB chunks until
 * the content length, end of stream or cancel. A single manager-wide cancel flag is shared by
 * every task. Each task resets it when it starts, and it is checked in the read loop and before
 * the listener is called.
 */
package com.lge.advertisementwidget.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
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

public class DownloadManager {

    private OnDownloadCompleteListener mOnDownloadCompleteListener;

    /**
     * Shared by all tasks this manager starts. Any download() call clears it in onPreExecute, so a
     * cancel affects whichever transfer is running now and is undone by the next download.
     */
    private boolean mCancelDownloads;

    public DownloadManager(OnDownloadCompleteListener onDownloadCompleteListener) {
        this.mOnDownloadCompleteListener = onDownloadCompleteListener;
    }

    /**
     * Takes effect on the next pass of the read loop. It also stops onPostExecute from calling the
     * listener, so a cancelled download reports nothing at all.
     */
    public void cancelDownload() {
        mCancelDownloads = true;
    }

    /**
     * Because AsyncTask is used, this must be called on the UI thread. The three arguments are
     * handed to doInBackground in this order.
     */
    public void download(final String url, final String savePath, final String saveName) {
        Log.d("", "-->download, url:" + url);
        AsyncTask<String, Void, Void> downloadTask = new AsyncTask<String, Void, Void>() {


            private DownloadableFile mCurrentDownload;
            // Set when the transfer failed, so onPostExecute reports null instead of the file.
            private boolean mFailed;

            @Override
            protected void onPreExecute() {
                mCancelDownloads = false;
                // The file is built with the default id 0. The listener gets this object on
                // success and null on failure.
                mCurrentDownload = new DownloadableFile(url, savePath, saveName);

            }

            protected Void doInBackground(String... args) {
                String url = args[0];
                String savePath = args[1];
                String saveName = args[2];
                // The prefix check is case-sensitive. Any URL not starting with lowercase "https"
                // takes the plain HttpURLConnection path.
                if (url.startsWith("https")) {
                    executeSecurePost(url, savePath, saveName);
                } else {
                    executeUnsecurePost(url, savePath, saveName);
                }
                return null;
            }
            
            private void executeUnsecurePost(String url, String savePath, String saveName){
                CancellableThread timeoutThread = null;
                try {
                    Log.d("", " Downloading package " + url);
                    URL sourceUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) sourceUrl.openConnection();
                    // The connect wait is capped at 15 s and each blocking read at 120 s. The
                    // whole transfer is capped separately by the watchdog below.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(120000);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // Returns -1 when the server sends no length, which the loop treats as "read
                    // to end of stream".
                    int fileSize = conn.getContentLength();
                    File saveFilePath = new File(savePath);
                    if (!saveFilePath.exists()) {
                        saveFilePath.mkdirs();
                    }
                    // The path and name are joined by plain string concatenation, so savePath must
                    // already end with a separator. Otherwise the file lands beside the directory
                    // instead of inside it.
                    File saveFile = new File(savePath + saveName);
                    // Any earlier file is deleted and a new empty one is created, so the
                    // append-mode stream below starts writing at offset zero.
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                    saveFile.createNewFile();

                    // Disconnects the connection if the download takes longer than 300 seconds
                    timeoutThread = new CancellableThread() {

                        public void run() {
                            // Sleeps in 1-second steps and checks the cancel mark after each one,
                            // so stopping the watchdog can take up to a second to be noticed.
                            for (int i = 0; i < 300; i++) {
                                try {
                                    Thread.sleep(1000);
                                    Log.d("", "Waiting for " + i + " seconds");
                                    if (isCancelled) {
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                            if (!isCancelled) {
                                Log.d("", "Package timeout");
                                // Disconnecting makes the blocked read fail with an IOException,
                                // so the download is reported as failed.
                                conn.disconnect();
                            }
                        };
                    };
                    timeoutThread.start();

                    FileOutputStream fos = new FileOutputStream(savePath + saveName, true);
                    byte[] buffer = new byte[1024];
                    int read = 0, readNum = 0;

                    // Stops at the advertised length, at end of stream, or on cancel. An unknown
                    // length (-1) reads until the end of the stream.
                    while ((fileSize < 0 || read < fileSize) && readNum != -1 && !mCancelDownloads) {

                        readNum = is.read(buffer);
                        // A -1 result means end of stream. Nothing is written, and the loop
                        // condition then exits.
                        if (readNum > -1) {
                            fos.write(buffer, 0, readNum);
                            read += readNum;
                        }
                    }
                    Log.d("", "Download completed");

                    fos.flush();
                    fos.close();
                    is.close();
                    // A short body counts as a failure. For example, a length of 5000 with the
                    // stream ending at 3000 throws. A cancelled or unknown-length transfer never
                    // throws here.
                    if (fileSize >= 0 && read < fileSize && !mCancelDownloads) throw new IOException("Download incomplete");

                } catch (IOException e) {
                    Log.e("DownloadManager", "error: " + e);
                    // The failure is reported once, from onPostExecute.
                    mFailed = true;
                } finally {
                    // Stops the watchdog, so it does not disconnect after this method has already
                    // returned.
                    if (timeoutThread != null) timeoutThread.cancel();
                }
            }
            
            // Same steps as the plain path, plus a hostname verifier and, for an https base URL,
            // the socket factory from SSLUtils.
            private void executeSecurePost(String url, String savePath, String saveName){
                   CancellableThread timeoutThread = null;
                   try {
                       Log.d("", " Downloading package " + url);
                       URL sourceUrl = new URL(url);
                       HttpsURLConnection conn = (HttpsURLConnection) sourceUrl.openConnection();
                       conn.setConnectTimeout(15000);
                       conn.setReadTimeout(120000);
                       conn.setHostnameVerifier(SSLUtils.getInstance().getHostnameVerifier());
                       // Otherwise the system default trust store is used
                       if (WidgetApplication.BASE_URL.startsWith("https:")) {
                           conn.setSSLSocketFactory(SSLUtils.getInstance().getSSLSocketFactory(WidgetApplication.getInstance().getApplicationContext()));
                       }

                       conn.connect();
                       InputStream is = conn.getInputStream();
                       int fileSize = conn.getContentLength();
                       File saveFilePath = new File(savePath);
                       if (!saveFilePath.exists()) {
                           saveFilePath.mkdirs();
                       }
                       File saveFile = new File(savePath + saveName);
                       if (saveFile.exists()) {
                           saveFile.delete();
                       }
                       saveFile.createNewFile();

                       // Disconnects the connection if the download takes longer than 300 seconds
                       timeoutThread = new CancellableThread() {

                           public void run() {
                               for (int i = 0; i < 300; i++) {
                                   try {
                                       Thread.sleep(1000);
                                       Log.d("", "Waiting for " + i + " seconds");
                                       if (isCancelled) {
                                           break;
                                       }
                                   } catch (InterruptedException e) {
                                       e.printStackTrace();
                                   }

                               }
                               if (!isCancelled) {
                                   Log.d("", "Package timeout");
                                   conn.disconnect();
                               }
                           }
                       };
                       timeoutThread.start();

                       FileOutputStream fos = new FileOutputStream(savePath + saveName, true);
                       byte[] buffer = new byte[1024];
                       int read = 0, readNum = 0;

                       while ((fileSize < 0 || read < fileSize) && readNum != -1 && !mCancelDownloads) {

                           readNum = is.read(buffer);
                           if (readNum > -1) {
                               fos.write(buffer, 0, readNum);
                               read += readNum;
                           }
                       }
                       Log.d("", "Download completed");

                       fos.flush();
                       fos.close();
                       is.close();
                       if (fileSize >= 0 && read < fileSize && !mCancelDownloads) throw new IOException("Download incomplete");

                   } catch (IOException e) {
                       Log.e("DownloadManager", "error: " + e);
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
                       if (timeoutThread != null) timeoutThread.cancel();
                   }
            }

            // When the flag is set, the listener is not called and mCurrentDownload is kept.
            protected void onPostExecute(Void result) {
                // This is called from the UI thread
                if (!mCancelDownloads) {
                    mOnDownloadCompleteListener.onDownloadComplete(mFailed ? null : mCurrentDownload);
                    mCurrentDownload = null;
                }
            }

        };

        // The order here must match the args[0..2] reads in doInBackground.
        downloadTask.execute(new String[] {
                url, savePath, saveName
        });

    }

    public interface OnDownloadCompleteListener {
        public void onDownloadComplete(DownloadableFile file);
    }

    /**
     * Runs as the watchdog. cancel() is called from the download thread's finally block, and run()
     * polls isCancelled once per second.
     */
    private class CancellableThread extends Thread {
        boolean isCancelled = false;

        public void cancel() {
            isCancelled = true;
        }
    }

}
