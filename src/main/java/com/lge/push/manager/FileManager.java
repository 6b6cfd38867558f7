package com.lge.push.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lge.push.application.PusherApplication;
import com.lge.push.core.PushController;
import com.lge.push.core.PushService;
import com.lge.push.dao.MessageDAO;
import com.lge.push.model.Message;
import com.lge.push.util.FlurryUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Serial download queue for message image archives: each queued message is requested from the
 * server, its zip is downloaded, unpacked under the files directory and recorded on the message.
 */
public class FileManager {

    private static final String SUB_DIRECTORY = "images/";
    private static final String TAG = "FileManager";

    private static FileManager sInstance;

    /**
     * Field initializers run in declaration order, so mContext must be set before FILE_PATH,
     * mMessageDAO and mSharedPreferences, which all read it.
     */
    private Context mContext = PusherApplication.getInstance().getApplicationContext();

    private final String FILE_PATH = mContext.getFilesDir().getPath() + "/" + SUB_DIRECTORY;
    /**
     * Runs when a zip transfer ends; a null file means the transfer failed. The failed message
     * stays queued and the queue stops, so a later startDownload fetches it again.
     */
    private final DownloadManager.OnDownloadCompleteListener mOnDownloadCompleteListener = new DownloadManager.OnDownloadCompleteListener() {
        @Override
        public void onDownloadComplete(DownloadableFile dl) {

            Log.d(TAG, "-->>onDownloadComplete, " + dl);

            if (dl != null) {
                // The archive is deleted in the finally block whether unzipping succeeds or fails.
                File fileToRemove = new File(dl.getSavePath() + dl.getSaveName());
                try {
                    if (mMessagesToDownload.size() > 0) {
                        Message toDownload = mMessagesToDownload.getFirst();
                        // The archive is taken to belong to the head of the queue, since only the
                        // head is ever downloaded.
                        unzip(new FileInputStream(fileToRemove), toDownload.getId());
                        // The confirmation carries the stored hash looked up by the message's hash
                        // key, the same value sent when the download was requested, or "" if none
                        // is stored.
                        PostConfirmationMessageDownloaded postConf = new PostConfirmationMessageDownloaded(mSharedPreferences.getString(toDownload.getHashKey(), ""));
                        postConf.createAsyncPost();

                        downloadNext(true);
                    } else {
                        notifyUpdates();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (isNetworkAvailable()) {
                        // An archive that cannot be unpacked would be rejected again, so its
                        // message is dropped and the next one is tried.
                        downloadNext(true);
                    } else {
                        notifyUpdates();
                    }
                } finally {
                    fileToRemove.delete();
                }
            } else {
                // The message is kept at the head for the next startDownload; retrying it here at
                // once would loop on a failure that lasts.
                notifyUpdates();
            }

        }
    };

    private DownloadManager mDownloadManager = new DownloadManager(mOnDownloadCompleteListener);
    private LinkedList<Message> mMessagesToDownload = new LinkedList<Message>();
    private PushController mPushController;

    private MessageDAO mMessageDAO = new MessageDAO(mContext);
    private SharedPreferences mSharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

    /**
     * Per message id, the current retry delay in seconds; never cleared, so a message keeps its
     * last delay across later refusals.
     */
    private ConcurrentHashMap<Integer, Integer> mTimeRequestMessageMap = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Guards startDownload against starting a second chain; not synchronized, so callers are
     * expected to use one thread.
     */
    private boolean isDownloading;


    private FileManager() {
    }

    /**
     * This method returns ONLY a instance of FileManager
     *
     * @return FileManager - instance of FileManager
     */
    public static FileManager getInstance() {

        // Lazy creation without locking; two threads calling at once can build two instances with
        // separate queues.
        if (sInstance == null) {
            sInstance = new FileManager();
        }

        return sInstance;
    }

    /**
     * Tolerates an empty queue so a success after the queue was emptied does not throw.
     */
    private void removeFirstFromQueue() {
        if (!mMessagesToDownload.isEmpty()) {
            mMessagesToDownload.removeFirst();
        }
    }

    /**
     * This method checks if a network is available
     *
     * @return isAvailable true if is an active network, otherwise false
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void downloadNext() {
        downloadNext(false);
    }

    /**
     * Continues with the next message in the queue, unless downloads are restricted to WiFi and WiFi is not connected
     *
     * @param hasSuccess whether the first queued message is removed before continuing
     */
    private void downloadNext(boolean hasSuccess) {
        // When the wifi-only preference is on and WiFi is down, the queue is left intact and
        // processing stops until startDownload is called again.
        boolean wifiOnlyChecked = false;

        if (mSharedPreferences.getBoolean("wifi_update_prefs_key", false) && !wifiIsConnected()) {
            wifiOnlyChecked = true;
        }

        if (!wifiOnlyChecked) {

            if (hasSuccess) {
                removeFirstFromQueue();
            }

            if (!mMessagesToDownload.isEmpty()) {

                Message msgToDownload = mMessagesToDownload.getFirst();

                // An already downloaded head is dropped and the next message is tried.
                if (isValidToDownload(msgToDownload)) {
                    downloadMessage(msgToDownload);

                } else {
                    downloadNext(true);
                }
            } else {
                notifyUpdates();
            }
        } else {
            notifyUpdates();
        }
    }

    /**
     * This method checks if a WiFi network is available
     *
     * @return true if the network is connected, otherwise false
     */
    private boolean wifiIsConnected() {

        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // getNetworkInfo returns null on a device without WiFi.
        return mWifi != null && mWifi.isConnected();
    }

    /**
     * Verifies if the message is not downloaded yet
     *
     * @param msgToDownload the message to check
     * @return true if the message is unknown or not downloaded yet
     */
    private boolean isValidToDownload(Message msgToDownload) {
        // Opens and closes the DAO per check; a message absent from the database counts as not
        // downloaded.
        mMessageDAO.open();
        boolean isValid;

        Message currentMessage = mMessageDAO.getMessage(msgToDownload.getId());
        mMessageDAO.close();

        if (currentMessage != null && currentMessage.isDownloaded()) {
            isValid = false;
        } else {
            isValid = true;
        }

        return isValid;

    }

    private void notifyUpdates() {
        isDownloading = false;

    }

    /**
     * Executes the download using a HTTP Post
     *
     * @param message the message to download
     */
    private void downloadMessage(final Message message) {

        // The request sends the value stored under the message's hash key, not the key itself; ""
        // if nothing is stored.
        String messageHash = mSharedPreferences.getString(message.getHashKey(), "");

        PostMessageDownloadRequest pmdr = new PostMessageDownloadRequest(messageHash);
        pmdr.createAsyncPost(new PushGenericPost.OnServerResponseListener() {
            @Override
            public void onServerResponse(String result) {
                String ack = null;
                if (result != null) {
                    // Quotes and newlines are stripped so a JSON string response such as
                    // "\"ACK\"\n" matches.
                    ack = result.replace("\"", "");
                    ack = ack.replace("\n", "");
                }
                if ("ACK".equals(ack)) {
                    Log.d(TAG, "-->ACK received");

                    String filename = String.valueOf(message.getId()) + ".zip";
                    String url = getUrlServer() + filename;

                    Log.d(TAG, "-->startDownload");
                    // The saved file is named "<id>.zip", which the completion listener reopens
                    // from FILE_PATH.
                    mDownloadManager.download(url, FILE_PATH, filename);

                } else {

                    // back off before retrying: +15s up to 60s, then +60s up to 300s
                    synchronized (mTimeRequestMessageMap) {
                        if (mTimeRequestMessageMap.containsKey(message.getId())) {

                            int currentTime = mTimeRequestMessageMap.get(message.getId());

                            // Delay grows 15, 30, 45, 60, then 120, 180, 240, 300 and stays at 300
                            // seconds.
                            if (currentTime < 60) {
                                currentTime += 15;
                            } else if (currentTime < 300) {
                                currentTime += 60;
                            }

                            mTimeRequestMessageMap.put(message.getId(), currentTime);
                        } else {
                            mTimeRequestMessageMap.put(message.getId(), 15);
                        }

                    }

                    // Waits on a separate thread so the response callback is not blocked, then
                    // retries the same head since downloadNext() does not remove it.
                    new Thread() {
                        public void run() {

                            try {
                                Log.d("Thread", "--> download message... waiting " + (mTimeRequestMessageMap.get(message.getId())) + "s");
                                // Seconds are multiplied into milliseconds; 300 gives 300000 ms.
                                sleep(mTimeRequestMessageMap.get(message.getId()) * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            downloadNext();
                        }
                    }.start();
                }

            }
        });

    }

    /**
     * include the message to download queue
     *
     * @param msgToDownload the message to enqueue
     */
    public void addDownloadToQueue(final Message msgToDownload) {

        if (isValidToDownload(msgToDownload)) {

            if (!mMessagesToDownload.contains(msgToDownload)) {
                mMessagesToDownload.addLast(msgToDownload);
                Log.d(TAG, "-->addDownloadToQueue, message added to queue");
            }
        } else {
            Log.d(TAG, "--->message already downloaded");
        }
    }

    /**
     * start the download process
     */
    public void startDownload() {

        if (!isDownloading) {
            isDownloading = true;
            downloadNext();
        }

    }

    /**
     * Unzip the message and put in the descripted path
     *
     * @param in        the zip archive stream
     * @param idMessage the id of the message the archive belongs to
     * @throws IOException if extraction fails or a file has an unsupported extension
     */
    private void unzip(InputStream in, int idMessage) throws IOException {

        File archive = new File(FILE_PATH);
        String archivePath = archive.getCanonicalPath();
        ZipInputStream zipin = new ZipInputStream(new BufferedInputStream(in));

        try {
            ZipEntry e;
            byte[] data = new byte[8192];
            int len = 0;

            while ((e = zipin.getNextEntry()) != null) {
                File destFile = new File(archive, e.getName());
                String destPath = destFile.getCanonicalPath();
                // Canonical paths reject entries such as "../x" that would resolve outside the
                // images directory; the separator suffix stops "images2" matching "images".
                if (!destPath.equals(archivePath) && !destPath.startsWith(archivePath + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + e.getName());
                }

                File destinationParent = e.isDirectory() ? destFile : destFile.getParentFile();
                if (!destinationParent.isDirectory() && !destinationParent.mkdirs()) {
                    throw new IOException("Failed to ensure directory: " + destinationParent.getAbsolutePath());
                }

                // write the file to the disk
                if (!e.isDirectory()) {
                    FileOutputStream out = new FileOutputStream(destFile);
                    try {
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so each entry gets only its own bytes.
                        while ((len = zipin.read(data)) != -1) {
                            out.write(data, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zipin.close();
        }

        // Entries are expected under a folder named after the message id; the image path is built
        // from that folder.
        String path = archive.getPath() + "/" + idMessage + "/";

        File directory = new File(path);

        // Every file in the folder must be an image; one other extension fails the whole message.
        // With several images, names are concatenated onto one path, so a single image is assumed.
        if ((directory != null) && directory.listFiles() != null) {
            for (File file : directory.listFiles()) {

                if (file.getName().endsWith(".gif") || file.getName().endsWith(".GIF") || file.getName().endsWith(".bmp") || file.getName().endsWith(".BMP")
                        || file.getName().endsWith(".jpg") || file.getName().endsWith(".JPG") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".JPEG")
                        || file.getName().endsWith(".png") || file.getName().endsWith(".PNG")) {
                    path += file.getName();
                } else {
                    throw new IOException("The extension of file " + file.getName() + " is unsupported.");
                }
            }
            mMessageDAO.open();
            Message m = mMessageDAO.getMessage(idMessage);
            // A message deleted meanwhile has nothing to record the image on.
            if (m == null) {
                mMessageDAO.close();
                throw new IOException("Message " + idMessage + " is not stored.");
            }
            m.setImagePath(path);
            FlurryUtils.logPushDownload(mContext, m);
            mMessageDAO.updateMessage(m);

            mMessageDAO.close();

            // Keeps the in-memory message list in step with the database so the notification shows
            // the image.
            for(Message message : PushService.sMessages){
                if(message.getId() == m.getId()){
                    message.setImagePath(path);
                }
            }

            if(!PushService.sMessages.isEmpty()){
                // mPushController must have been set by setPushController before any download
                // completes when sMessages is non-empty.
                mPushController.notifyApplication(PushService.sMessages.toArray(new Message[PushService.sMessages.size()]));
            }

            Intent intent = new Intent("update_messages");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            Intent newMessageIntent = new Intent(PushService.NEW_NOTIFICATION);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(newMessageIntent);
            // Sent both locally and system-wide so receivers in and outside the process see the
            // new notification.
            mContext.sendBroadcast(newMessageIntent);
        }
    }

    /**
     * Saves the PushController used to notify the application
     *
     * @param pushController the controller to use
     */
    public void setPushController(PushController pushController) {
        this.mPushController = pushController;
    }

    private String getUrlServer() {
        // Returns "" without a config, so the download URL becomes just the file name.
        return PushController.getInstance().getConfig() != null ? PushController.getInstance().getConfig().getImagePushUrl() : "";
    }

}
