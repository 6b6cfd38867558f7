/*
 * Downloads advertisement packages one at a time from a queue, unpacks each zip under the app's
 * files directory and records its package, slides and banners in the widget database. Packages
 * enter through addDownloadToQueue and are stored as not yet downloaded. startDownload then runs
 * downloadNext, which works on the queue head until the queue is empty or Wi-Fi-only updates are
 * denied. The download-complete listener unzips the head, saves it to the database, confirms it to
 * the server and moves on. Each chain of downloads ends in notifyUpdates, which refreshes the
 * widgets and clears isDownloading so that startDownload can run again.
 */
package com.lge.advertisementwidget.core.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.core.post.PackageDownloadConfirmPost;
import com.lge.advertisementwidget.core.post.PackageDownloadRequestPost;
import com.lge.advertisementwidget.database.WidgetDatabase;
import com.lge.advertisementwidget.database.dao.BannerDAO;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.database.dao.PackageHasSlideDAO;
import com.lge.advertisementwidget.database.dao.SlideDAO;
import com.lge.advertisementwidget.database.dao.SlideHasBannerDAO;
import com.lge.advertisementwidget.enums.BannerType;
import com.lge.advertisementwidget.enums.WidgetSize;
import com.lge.advertisementwidget.model.Banner;
import com.lge.advertisementwidget.model.DownloadableFile;
import com.lge.advertisementwidget.model.Package;
import com.lge.advertisementwidget.model.PackageHasSlide;
import com.lge.advertisementwidget.model.Slide;
import com.lge.advertisementwidget.model.SlideHasBanner;
import com.lge.advertisementwidget.util.DateFormattingUtils;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.advertisementwidget.util.Utils;
import com.lge.push.manager.PushGenericPost;
import com.lge.push.util.VideoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field initializers run in textual order, so mContext must stay above FILE_PATH, and the listener
 * above mDownloadManager, or they would be read while still null.
 */
public class FileManager {
    private final static String TAG = FileManager.class.getSimpleName();
    private static FileManager sInstance;
    private Context mContext = WidgetApplication.getInstance().getApplicationContext();
    private final String FILE_PATH = mContext.getFilesDir().getPath() + "/packages/";
    private static final String SUB_DIRECTORY = "packages/";

    private static final String LARGE = "large";
    private static final String SMALL = "small";
    private static final String DIRECTORY_CHAR = "#";

    /**
     * Set by startDownload and cleared only by notifyUpdates; while it is true, further
     * startDownload calls do nothing.
     */
    private boolean isDownloading;

    private final DownloadManager.OnDownloadCompleteListener mOnDownloadCompleteListener = new DownloadManager.OnDownloadCompleteListener() {
        @Override
        public void onDownloadComplete(DownloadableFile saveFile) {
            Log.d(TAG, "-->>onDownloadComplete, " + saveFile);
            if (saveFile != null) {
                File file = new File(saveFile.getSavePath() + saveFile.getSaveName());

                try {
                    if (mPackagesToDownload.size() > 0) {
                        Package pack = mPackagesToDownload.getFirst();
                        FileInputStream in = new FileInputStream(file);
                        unzip(in, pack);

                        // The confirm post sends the package hash stored under the package's key,
                        // or an empty string when none is stored.
                        String packageHash = mSharedPreferences.getString(pack.getHashKey(), "");
                        new PackageDownloadConfirmPost(packageHash, String.valueOf(pack.getId()), String.valueOf(pack.getRev())).createAsyncPost(null);

                        // Passing true drops the package just installed from the queue before the
                        // next head is looked at.
                        downloadNext(true);
                    } else {
                        notifyUpdates();
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    // A zip that does not unpack is dropped as a failed download is.
                    if(Utils.isNetworkAvailable()) {
                        downloadNext(true);
                    } else {
                        notifyUpdates();
                    }
                } finally {
                    // The zip is deleted whether unpacking succeeded or not; on success its
                    // contents already sit under FILE_PATH.
                    file.delete();
                }
            } else {
                if(Utils.isNetworkAvailable()) {
                    downloadNext(true);
                } else {
                    notifyUpdates();
                }
            }
        }
    };

    private DownloadManager mDownloadManager = new DownloadManager(mOnDownloadCompleteListener);
    private LinkedList<Package> mPackagesToDownload = new LinkedList<Package>();
    private PackageDAO mPackageDAO = new PackageDAO();
    private SharedPreferences mSharedPreferences = Utils.getPreferences();

    /**
     * Maps a package id to the seconds to wait before asking the server again after a non-ACK
     * answer. An entry stays after a later ACK, so a later refusal for the same id continues from
     * the stored wait.
     */
    private ConcurrentHashMap<Integer,Integer> mTimeRequestMap = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static FileManager getInstance() {
        if (sInstance == null) {
            sInstance = new FileManager();
        }
        return sInstance;
    }

    private FileManager() {
    }

    private String getServerUrl() {
        // A package zip is then fetched from this base plus "<id>.zip", so each screen density has
        // its own set of archives.
        return WidgetApplication.BASE_URL + "/static/packages/" + UserInformation.getDeviceDensity() + "/";
    }

    private void removeFirstFromQueue() {
        if (!mPackagesToDownload.isEmpty()) {
            mPackagesToDownload.removeFirst();
        }
    }

    private void downloadNext() {
        downloadNext(false);
    }

    /**
     * removeFirstPackage is true after the head has been handled (installed, failed or found
     * invalid) and false when the same head should be tried again. Updates are denied only when
     * the "wifi_update_prefs_key" preference is true and Wi-Fi is not connected; the queue is then
     * left as it is and the run ends.
     */
    private void downloadNext(boolean removeFirstPackage) {
        boolean isDenied = mSharedPreferences.getBoolean("wifi_update_prefs_key", false) && !Utils.isWifiConnected();

        if(!isDenied) {
            if(removeFirstPackage) {
                removeFirstFromQueue();
            }

            if (!mPackagesToDownload.isEmpty()) {
                Package aPackage = mPackagesToDownload.getFirst();

                // A head that is no longer valid (e.g. past its end date) is dropped and the next
                // one is tried.
                if (isValidToDownload(aPackage)) {
                    String packageHash = mSharedPreferences.getString(aPackage.getHashKey(), "");

                    // With no package hash stored, the zip is fetched directly; otherwise the
                    // server must first answer ACK to a download request.
                    if(packageHash.equals("")) {
                        downloadReviewPackage(aPackage);
                    } else {
                        downloadPackage(aPackage);
                    }
                } else {
                    // Recursing with true walks past every invalid package until a valid head is
                    // found or the queue runs empty.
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
     * A package is worth fetching when it has no stored row, its stored row is not downloaded, or
     * the stored revision is lower. A stored, downloaded row with a lower revision is deleted here
     * as a side effect. An empty end date means no expiry; otherwise the end date must not be
     * before now, and an unparsable date counts as not valid.
     */
    private boolean isValidToDownload(Package aPackage) {
        boolean ret = false;
        Package tempPackageDB = mPackageDAO.getPackage(aPackage.getId());
        if (tempPackageDB == null || !tempPackageDB.isDownloaded() || (tempPackageDB.getRev() < aPackage.getRev())) {
            if (tempPackageDB != null && tempPackageDB.isDownloaded()) {
                mPackageDAO.deletePackage(tempPackageDB);
            }
            if (aPackage.getEndDate().isEmpty()) {
                ret = true;
            } else {
                DateFormat df = DateFormattingUtils.dateFormatter;
                try {
                    Log.d(TAG, "-->aPackage.getEndDate():" + aPackage.getEndDate());
                    Date endDate = df.parse(aPackage.getEndDate());
                    Date nowDate = new Date();

                    if (!endDate.before(nowDate)) {
                        ret = true;
                    }
                } catch (ParseException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage());
                }
            }
        }

        return ret;
    }

    private void notifyUpdates() {
        AbstractWidgetLGProvider.notifyUpdates();
        isDownloading = false;
    }

    /**
     * Banner image paths are stored with "#" in place of the size folder, so "…/img/#/12.jpg"
     * becomes "…/img/small/12.jpg" for the small widget size and "…/img/large/12.jpg" for any
     * other size.
     */
    public String getImagePath(String img, WidgetSize sizeType) {
        String size = sizeType == WidgetSize.SMALL ? FileManager.SMALL : LARGE;
        return img.replace(FileManager.DIRECTORY_CHAR, size);
    }

    private void downloadPackage(final Package aPackage) {
        String packageHash = mSharedPreferences.getString(aPackage.getHashKey(), "");
        PackageDownloadRequestPost packageDownloadRequestPost = new PackageDownloadRequestPost(packageHash);
        // The server answers with a body that becomes "ACK" once quotes and newlines are removed;
        // only then is the zip downloaded. A null result is treated like any other refusal.
        packageDownloadRequestPost.createAsyncPost( new PushGenericPost.OnServerResponseListener() {
            @Override
            public void onServerResponse(String result) {
                String json = null;
                if(result != null) {
                    json = result.replace("\"", "").replace("\n", "");
                } else {
                    json = "Error";
                }

                Log.d(TAG,"--> onServerResponse: " + json);

                if("ACK".equals(json)) {
                    String fileName = String.valueOf(aPackage.getId()) + ".zip";
                    String url = getServerUrl() + fileName;

                    Log.d(TAG, "--> startDownload");
                    mDownloadManager.download(url, FILE_PATH, fileName);
                } else {

                    // The wait per package grows 15, 30, 45, 60, then 120, 180, 240, 300 seconds
                    // on successive refusals, and stays at 300 from then on.
                    synchronized (mTimeRequestMap) {
                        if(mTimeRequestMap.containsKey((int) aPackage.getId())){
                            int currentWaitTime = mTimeRequestMap.get((int) aPackage.getId());

                            if(currentWaitTime < 60) {
                                Log.d(TAG,"--> download pack... waiting ... atual " + mTimeRequestMap.get((int) aPackage.getId())+ "s");
                                currentWaitTime+=15;
                            } else if(currentWaitTime < 300){
                                currentWaitTime+=60;
                                Log.d(TAG,"--> download pack... waiting ... atual " + mTimeRequestMap.get((int) aPackage.getId())+ "s");
                            }
                            mTimeRequestMap.put((int) aPackage.getId(), currentWaitTime);

                        } else {
                            Log.d(TAG,"--> download pack... waiting ... atual 0s" + " ... setando para 15s");
                            mTimeRequestMap.put((int) aPackage.getId(), 15);
                        }
                    }

                    // The wait runs on its own thread so the response callback is not blocked.
                    // Calling downloadNext without removing the head asks the server about the
                    // same package again afterwards.
                    new Thread(){
                        @Override
                        public void run() {
                            try {
                                Log.d(TAG,"--> download pack... waiting " + mTimeRequestMap.get((int) aPackage.getId())+ "s");
                                Thread.sleep(mTimeRequestMap.get((int) aPackage.getId()) * 1000);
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
     * Used when no hash is stored for the package: the zip is fetched at once, without a request
     * post.
     */
    private void downloadReviewPackage(Package aPackage) {
        String fileName = String.valueOf(aPackage.getId()) + ".zip";
        String url = getServerUrl() + fileName;

        Log.d(TAG, "-->startDownload");
        mDownloadManager.download(url, FILE_PATH, fileName);
    }

    /**
     * isValidToDownload may already have deleted a stored row, so the lookup below sees the table
     * after that step. A stored row that is marked invalid is only replaced when the incoming
     * revision is higher, and it is then marked valid again. Otherwise the package is not queued.
     * The row is written with downloaded set to false until its zip has been unpacked.
     */
    public void addDownloadToQueue(Package aPackage) {
        if(isValidToDownload(aPackage)){
            // Duplicates are judged by the queue's contains, that is by Package.equals.
            if (!mPackagesToDownload.contains(aPackage)) {
                Package tempPackageDB = mPackageDAO.getPackage(aPackage.getId());
                if (tempPackageDB == null || tempPackageDB.isValid()) {
                    mPackagesToDownload.addLast(aPackage);
                    aPackage.setDownloaded(false);
                    mPackageDAO.createPackage(aPackage);
                    Log.d(TAG, "-->savePackage, package saved");
                } else if (aPackage.getRev() > tempPackageDB.getRev()) {
                    mPackagesToDownload.addLast(aPackage);
                    aPackage.setDownloaded(false);
                    aPackage.setValid(true);
                    mPackageDAO.createPackage(aPackage);
                    Log.d(TAG, "-->UpdatePackage, package server rev > package local rev");

                }
            }
        } else {
            Log.d(TAG,"---> package not valid");
        }
    }
    public int getPackageToDownloadCount(){
        return mPackagesToDownload != null ? mPackagesToDownload.size() : 0;
    }

    public void addDownloadToQueue(List<Package> packages) {
        for (Package pk : packages) {
            addDownloadToQueue(pk);
        }
    }

    /**
     * Only starts a run when none is active; packages queued during a run are picked up by the
     * same run.
     */
    public void startDownload() {
        if (!isDownloading) {
            isDownloading = true;
            downloadNext();
        }
    }

    /**
     * Removes the package's folder FILE_PATH/<id> and everything below it.
     */
    public void deletePackageFiles(Long id) {
        Log.d(TAG, "--> deletePackageFiles - id:" + id);
        String directory = FILE_PATH + id;
        File file = new File(directory);
        if (file.exists())
            delete(file);
        else
            Log.d(TAG, "not file.exists()");
    }

    /**
     * Children are deleted before their directory, since File.delete does not remove a directory
     * that still holds files.
     */
    private void delete(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                delete(c);
        }
        f.delete();
    }

    /**
     * Every entry is written relative to FILE_PATH, creating parent folders as needed and copying
     * in 8 KB chunks. Afterwards the data is read back from FILE_PATH/<id>/, so the archive's
     * files must sit under a folder named after the package id. A null package gives id 0. An
     * IOException from any step leaves the database untouched.
     */
    public void unzip(InputStream zipFile, Package gcmPackage) throws IOException {
        final int BUFFER = 8192;
        File packagesDir = new File(FILE_PATH);
        ZipInputStream zis = null;
        ZipEntry ze = null;

        long id = gcmPackage != null ? gcmPackage.getId() : 0;

        try {
            zis = new ZipInputStream(new BufferedInputStream(zipFile));
            int count;
            byte data[] = new byte[BUFFER];
            // Comparing canonical paths resolves ".." and links, so an entry such as "../x"
            // resolves outside rootPath and fails the prefix test.
            String rootPath = packagesDir.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(packagesDir, ze.getName());
                // Skip entries that would be written outside the packages directory
                if (!file.getCanonicalPath().startsWith(rootPath))
                    continue;
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(data)) != -1) {
                        fout.write(data, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
        } finally {
            zis.close();
        }
        String targetDirectory = packagesDir.getPath() + "/" + String.valueOf(id) + "/";
        saveOnDatabase(targetDirectory, gcmPackage);
    }

    /**
     * A slide counts as incomplete when any of its banners lacks either img/small/<id>.jpg or
     * img/large/<id>.jpg in the package folder.
     */
    private boolean isMissingBanner(String dirPath, JSONObject jsonSlide) throws JSONException {
        JSONArray jsonBanners = jsonSlide.getJSONArray("banners");
        for (int j = 0; j < jsonBanners.length(); j++) {
            int bannerId = jsonBanners.getJSONObject(j).getInt("id");
            File bannerFileSmall = new File(dirPath, "img/" + SMALL + "/" + bannerId + ".jpg");
            File bannerFileLarge = new File(dirPath, "img/" + LARGE + "/" + bannerId + ".jpg");

            if (!bannerFileSmall.exists() || !bannerFileLarge.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs an img/small folder and a json.txt file in dirPath, else an IOException is thrown
     * before the database is touched. The JSON lines are joined without their line breaks. All
     * inserts run in one transaction that is marked successful only on the valid-package path. A
     * JSONException skips that mark, so endTransaction rolls back every insert made so far.
     */
    private void saveOnDatabase(String dirPath, Package gcmPackage) throws IOException {
        Log.d(TAG, "--> saveOnDatabase, targetDirectory:" + SMALL);
        File jsonFile = new File(dirPath, "json.txt");
        File[] imgFileArraySmall = new File(dirPath, "img/" + SMALL).listFiles();
        if (imgFileArraySmall == null)
            throw new FileNotFoundException("Missing image folder: " + dirPath + "img/" + SMALL);
        StringBuilder text = new StringBuilder();
        Log.d(TAG, "--> saveOnDatabase, size:" + imgFileArraySmall.length);
        BufferedReader br = new BufferedReader(new FileReader(jsonFile));
        String line;

        while ((line = br.readLine()) != null) {
            text.append(line);
        }
        br.close();
        SQLiteDatabase db = WidgetDatabase.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject json = new JSONObject(text.toString());
            JSONObject jsonPackage = json.getJSONObject("package");
            JSONArray jsonSlides = jsonPackage.getJSONArray("slides");
            BannerDAO bannerDAO = new BannerDAO();
            SlideDAO slideDAO = new SlideDAO();
            SlideHasBannerDAO slideHasBannerDAO = new SlideHasBannerDAO();
            PackageHasSlideDAO packageHasSlideDAO = new PackageHasSlideDAO();
            Package aPackage = packageFromJson(jsonPackage);
            // Use the revision of the queued package.
            if(gcmPackage != null) {
                aPackage.setRev(gcmPackage.getRev());
            }

            Log.d(TAG," >> jsonPackage: " + jsonPackage.toString());

            // A package the DAO rejects is still stored when the queued package is retroactive.
            // Otherwise, if the package parsed, its unpacked files are removed.
            if ((aPackage != null) && (mPackageDAO.validatePackage(aPackage) || (gcmPackage != null && gcmPackage.isRetroactive())) ) {
                Log.d(TAG, " >> Creating a valid package - id: " + aPackage.getId() + "  - rev: " + aPackage.getRev());
                mPackageDAO.createPackage(aPackage);
                JSONObject jsonSlide;
                for (int i = 0; i < jsonSlides.length(); i++) {
                    jsonSlide = jsonSlides.getJSONObject(i);

                    // Slides with missing banner images are left out, except for packages with an
                    // id of 0 or less, whose slides are stored as given.
                    if (aPackage.getId() > 0 && isMissingBanner(dirPath, jsonSlide)) {
                        continue;
                    }

                    Slide slide = slideFromJson(jsonSlide);
                    PackageHasSlide phs = new PackageHasSlide();
                    slideDAO.createSlide(slide);
                    phs.setPackageId(aPackage.getId());
                    phs.setSlideId(slide.getId());
                    phs.setPosition(jsonSlide.getInt("position"));
                    packageHasSlideDAO.createPackageHasSlide(phs);

                    JSONArray jsonBanners = jsonSlide.getJSONArray("banners");
                    JSONObject jsonBanner;
                    for (int j = 0; j < jsonBanners.length(); j++) {
                        jsonBanner = jsonBanners.getJSONObject(j);

                        Banner banner = bannerFromJson(jsonBanner, imgFileArraySmall, dirPath);
                        SlideHasBanner shb = new SlideHasBanner();
                        // createBanner may return null; that banner is then neither linked to the
                        // slide nor checked for video.
                        banner = bannerDAO.createBanner(banner);
                        if(banner != null){
                            shb.setSlideId(slide.getId());
                            shb.setBannerId(banner.getId());
                            shb.setPosition(jsonBanner.getInt("position"));
                            slideHasBannerDAO.createSlideHasBanner(shb);

                            // A short URL is resolved asynchronously, so the callback can run
                            // after this transaction has ended. If the resolved URL is a video,
                            // the stored banner is switched to the video type and given the long
                            // URL.
                            if (VideoUtil.isShortUrl(banner.getUrl())) {
                                final long bannerId = banner.getId();
                                Log.d(TAG, "bannerId: " + bannerId);
                                VideoUtil.discoveryLongUrl(banner.getUrl(), new VideoUtil.DiscoveryListener() {
                                    @Override
                                    public void onUrlDiscovery(String resultUrl) {
                                        Log.d(TAG, "onUrlDiscovery - resultUrl" + resultUrl);
                                        if (VideoUtil.isVideoUrl(resultUrl)) {
                                            Banner localBanner = bannerDAO.getBanner(bannerId);
                                            localBanner.setType(BannerType.VIDEO.getValue());
                                            localBanner.setUrl(resultUrl);
                                            AbstractWidgetLGProvider.notifyUpdates();
                                            bannerDAO.update(localBanner);
                                        }
                                    }
                                });
                            } else if (VideoUtil.isVideoUrl(banner.getUrl())) {
                                Banner localBanner = bannerDAO.getBanner(banner.getId());
                                localBanner.setType(BannerType.VIDEO.getValue());
                                bannerDAO.update(localBanner);
                            }
                        }
                    }
                }

                db.setTransactionSuccessful();
            } else if (aPackage != null) {
                Log.e(TAG, " >> Package already deleted - id: " + aPackage.getId());
                deletePackageFiles(aPackage.getId());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.endTransaction();
    }


    /**
     * Returns the first plain file in the small image folder whose name starts with "<id>.", so id
     * 12 matches "12.jpg" but not "120.jpg". Returns null when no file matches.
     */
    private String fileNameForBanner(long idBanner, File[] fileListSmall) {
        String prefixNameFile = String.valueOf(idBanner) + ".";
        for (File f : fileListSmall) {
            if (f.isFile() && f.getName().startsWith(prefixNameFile)) {
                return f.getName();
            }
        }
        return null;
    }

    /**
     * The keys id, end_date, all_time, period, release_date and rev are required, and a missing
     * one throws JSONException. The result is marked valid and downloaded because it is built from
     * an unpacked archive.
     */
    private Package packageFromJson(JSONObject obj) throws JSONException {
        Package aPackage = new Package();
        aPackage.setId(obj.getInt("id"));
        aPackage.setEndDate(obj.getString("end_date"));
        aPackage.setAllTime(obj.getInt("all_time"));
        aPackage.setPeriod(obj.getInt("period"));
        aPackage.setReleaseDate(obj.getString("release_date"));
        aPackage.setRev(obj.getInt("rev"));
        aPackage.setValid(true);
        aPackage.setDownloaded(true);

        if (obj.has("package_name")) {
            aPackage.setPackageName(obj.getString("package_name"));
        }

        Log.d(TAG, "packageFromJson: " + obj.toString());

        return aPackage;
    }

    /**
     * The keys id, has_background, layout_id and background_color are required; slide_name is
     * optional. The JSON id becomes the server id, and the database assigns the slide's own id in
     * createSlide.
     */
    private Slide slideFromJson(JSONObject obj) throws JSONException {
        Slide slide = new Slide();
        slide.setServerId(obj.getInt("id"));
        slide.setHasBackground(obj.getInt("has_background"));
        slide.setLayoutId(obj.getInt("layout_id"));
        slide.setBackgroundColor(obj.getString("background_color"));

        if (obj.has("slide_name")) {
            slide.setSlideName(obj.getString("slide_name"));
        }
        Log.d(TAG, "slideFromJson: " + obj.toString());
        return slide;
    }

    /**
     * The image path keeps "#" as its size folder, which getImagePath fills in later. The original
     * URL is kept as both url and shortUrl, so the short form is still stored after saveOnDatabase
     * replaces url with a resolved long URL.
     */
    private Banner bannerFromJson(JSONObject obj, File[] fileListSmall, String targetDirectory) throws JSONException {
        Banner banner = new Banner();
        banner.setServerId(obj.getInt("id"));
        String fileName = fileNameForBanner(banner.getServerId(), fileListSmall);
        banner.setImagePath(targetDirectory + "/img/" + DIRECTORY_CHAR + "/" + fileName);
        banner.setUrl(obj.getString("url"));
        banner.setShortUrl(obj.getString("url"));

        if (VideoUtil.isVideoUrl(banner.getUrl())) {
            banner.setType(BannerType.VIDEO.getValue());
        } else {
            banner.setType(BannerDAO.getDefaultType());
        }

        if (obj.has("banner_name")) {
            banner.setBannerName(obj.getString("banner_name"));
        }

        Log.d(TAG, "bannerFromJson: " + obj.toString());
        return banner;
    }

}
