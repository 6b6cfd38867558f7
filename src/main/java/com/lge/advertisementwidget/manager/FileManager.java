/*
 * Keeps a queue of advertisement packages, downloads each one as a zip from the server, unpacks it
 * under the app's files directory and stores its slides and banners in the database.
 * addDownloadToQueue filters and enqueues packages, startDownload begins a run, and downloadNext
 * works on the head of the queue. When the DownloadManager reports a finished file, the listener
 * unzips it, confirms it to the server and moves on to the next package. A run ends in
 * notifyUpdates, which refreshes the widgets and clears isDownloading so that a later
 * startDownload can begin again. The queue, the per-package retry delays and the stored hash keys
 * are shared by the listener, the retry threads and callers.
 */
package com.lge.advertisementwidget.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.database.WidgetDatabase;
import com.lge.advertisementwidget.database.dao.BannerDAO;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.database.dao.PackageHasSlideDAO;
import com.lge.advertisementwidget.database.dao.SlideDAO;
import com.lge.advertisementwidget.database.dao.SlideHasBannerDAO;
import com.lge.advertisementwidget.enums.WidgetSize;
import com.lge.advertisementwidget.model.Banner;
import com.lge.advertisementwidget.model.Package;
import com.lge.advertisementwidget.model.PackageHasSlide;
import com.lge.advertisementwidget.model.Slide;
import com.lge.advertisementwidget.model.SlideHasBanner;
import com.lge.advertisementwidget.util.DateFormattingUtils;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.push.manager.PushGenericPost;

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
 * Facade responsible to manage the downloads and file deletion.
 * A Queue is generated to hold every package to download.
 */
public class FileManager {

	/**
	 * Application context. FILE_PATH and mSharedPreferences below are built from it, so it must
	 * stay declared before them.
	 */
	private Context mContext = WidgetApplication.getInstance().getApplicationContext();
	/**
	 * True from startDownload until notifyUpdates, which keeps a second startDownload from
	 * starting a parallel run.
	 */
	private boolean isDownloading;
	
	/**
	 * Called by DownloadManager for each finished transfer. The file is treated as the package at
	 * the head of the queue, the one downloadNext requested.
	 */
	private final DownloadManager.OnDownloadCompleteListener mOnDownloadCompleteListener = new DownloadManager.OnDownloadCompleteListener() {
		
		@Override
		public void onDownloadComplete(DownloadableFile downloadedFile) {
			Log.d(TAG, "-->>onDownloadComplete, " + downloadedFile);
			// A null file means the transfer produced nothing. The head is dropped and the next
			// package is tried while a network is up; otherwise the run ends.
			if (downloadedFile != null) {
				// getSavePath is joined directly to the name, so it is expected to end with a
				// separator, as FILE_PATH does.
				File f = new File(downloadedFile.getSavePath()
						+ downloadedFile.getSaveName());
				try {
					if (mPackagesToDownload.size() > 0) {
						Package pack = mPackagesToDownload.getFirst();
						unzip(new FileInputStream(f), pack);
						// The confirmation carries the hash stored under the package's hash key,
						// plus its id and revision. It is sent without a response listener.
						new PostConfirmationPackageDownloaded(mSharedPreferences.getString(pack.getHashKey(), ""), String.valueOf(pack.getId()), String.valueOf(pack.getRev())).createAsyncPost(null);
						downloadNext(true);
					} else {
						notifyUpdates();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A package that cannot be unpacked is skipped, so it is not fetched again
					// and again.
					if(isNetworkAvailable())
						downloadNext(true);
					else
						notifyUpdates();
				} finally {
					// The zip is removed after success and after failure alike.
					f.delete();
				}
			} else {
				if(isNetworkAvailable())
					downloadNext(true);
				else
					notifyUpdates();
			}
		}
	};
	
	/**
	 * This works because mOnDownloadCompleteListener is declared above and is already set; if it
	 * were moved below, it would still be null here.
	 */
	private DownloadManager mDownloadManager = new DownloadManager(this.mOnDownloadCompleteListener);
	
	/**
	 * Pending packages in order. Only the head is downloaded, and it is removed only after its
	 * download has been handled.
	 */
	private LinkedList<Package> mPackagesToDownload = new LinkedList<Package>();
	private PackageDAO mPackageDAO = new PackageDAO();
	/**
	 * For example <filesDir>/packages/. A package with id 7 is read back from
	 * <filesDir>/packages/7/.
	 */
	private final String FILE_PATH = mContext.getFilesDir().getPath() + "/packages/";
	private static final String TAG = "<FileManager>";
	private static final String LARGE = "large";
	private static final String SMALL = "small";
	private static final String SUB_DIRECTORY = "packages/";
	/**
	 * Placeholder in stored banner paths that getImagePath replaces with the folder for the widget
	 * size.
	 */
	private static final String DIRECTORY_CHAR = "#";
	private static FileManager sInstance;
	/**
	 * Besides the wifi-only flag, this holds a hash string for each package, stored under the
	 * package's hash key. An empty value sends downloadNext down the direct, unconfirmed download
	 * path.
	 */
	private SharedPreferences mSharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	/**
	 * Maps a package id to its current retry delay in seconds for downloadPackage. Entries are
	 * kept between calls, so the delay keeps growing.
	 */
	private ConcurrentHashMap<Integer, Integer> mTimeRequestMap = new ConcurrentHashMap<Integer, Integer>(); 
	
	/**
	 * Contructor 
	 */
	private FileManager() {
		
	}

	/**
	 * Returns the instance of the class
	 */
	public static FileManager getInstance() {
		if (sInstance == null) {
			sInstance = new FileManager();
		}

		return sInstance;
	}
	
	/**
	 * Return server url to download packages
	 */
	private String getServerUrl() {
		// For package 7 with the file name appended: BASE_URL +
		// "/static/packages/<density>/7.zip".
		return WidgetApplication.BASE_URL + "/static/" + SUB_DIRECTORY
				+ UserInformation.getDeviceDensity() + "/";
	}
	
	/**
	 * Removes the first element on the Queue
	 */
	private void removeFirstFromQueue() {
		if (!mPackagesToDownload.isEmpty()) {
			mPackagesToDownload.removeFirst();
		}
	}
	
	/**
	 * Any connected active network counts, not just Wi-Fi.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
		  return activeNetInfo.isConnected();
		}
		else
		  return false;
	}
	
	/**
	 * Manages the downloads. Initiates a download if the conditions are correct.
	 */
	private void downloadNext() {
		downloadNext(false);
	}
	
	/**
	 * removeFirst is true after the head has been handled (downloaded, failed or rejected), so the
	 * next package moves up.
	 */
	private void downloadNext(boolean removeFirst) {
		// With the wifi-only preference on and no Wi-Fi, the queue is left as it is and the run
		// ends; a later startDownload resumes from the same head.
		if ((mSharedPreferences.getBoolean("wifi_update_prefs_key", false) && !wifiIsConnected())) {
			notifyUpdates();
		} else {
			
			if (removeFirst) {
				removeFirstFromQueue();
			}
			if (!mPackagesToDownload.isEmpty()) {
				Package packg = mPackagesToDownload.getFirst();
				
				// An invalid head is dropped and the next one is tried.
				if(!isValidToDownload(packg)) {
					downloadNext(true);
					return;
				}
				
				// With no stored hash the zip is fetched directly. With a hash, the server must
				// first acknowledge the request in downloadPackage.
				if (mSharedPreferences.getString(packg.getHashKey(), "").equals(""))
					downloadReviewPackage(packg);
				else
					downloadPackage(packg);
			} else {
				notifyUpdates();
			}
		}
	}

	private boolean wifiIsConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Checks the Wi-Fi interface itself, not the active network.
		return mWifi.isConnected();
	}
	
	/**
	 * Also prunes the database. A stored, downloaded copy with a lower revision is deleted so the
	 * newer one can replace it, while an equal or higher stored revision rejects the package.
	 */
	private boolean isValidToDownload(Package packg) {
		Package p = mPackageDAO.getPackage(packg.getId());
		
		if(p != null && p.isDownloaded()) {
			if(p.getRev() < packg.getRev())
				mPackageDAO.deletePackage(p);
			else
				return false;
		}
		
		// An empty end date means the package never expires.
		if(packg.getEndDate().isEmpty()) {
			return true;
		} else {
			DateFormat formater = DateFormattingUtils.dateFormatter;
			Date expitationDate;
			try {
				
				Log.d(TAG, "-->aPackage.getEndDate():" + packg.getEndDate());
				expitationDate = formater.parse(packg.getEndDate());
				Date currentDate = new Date();
				// The package stays valid until its end date passes. An end date equal to now
				// still counts, since only strictly earlier dates fail.
				return !expitationDate.before(currentDate);
			} catch (ParseException e) {
				Log.e(FileManager.class.getSimpleName(), e.getMessage());
			}
		}
		// Reached only when the end date cannot be parsed, so such packages are rejected.
		return false;
	}
	
	private void notifyUpdates() {
		AbstractWidgetLGProvider.notifyUpdates();
		this.isDownloading = false;
	}

	/**
	 * Returns the path of banner
	 * @param path
	 * @param size
	 */
	public String getImagePath(String path, WidgetSize size) {
		// For example, ".../7//img/#/12.jpg" with WidgetSize.SMALL becomes
		// ".../7//img/small/12.jpg"; every other size maps to "large".
		return path.replace(DIRECTORY_CHAR, size == WidgetSize.SMALL ? SMALL
				: LARGE);
	}
	
	private void downloadPackage(final Package packg) {
		String hashKey = mSharedPreferences.getString(packg.getHashKey(), "");
		PostPackageDownloadRequest post = new PostPackageDownloadRequest(hashKey);
		// The server must answer with a bare ACK (quotes and newlines are stripped first) before
		// the zip may be fetched. A null or any other answer schedules a retry.
		post.createAsyncPost(new PushGenericPost.OnServerResponseListener() {
			
			@Override
			public void onServerResponse(String response) {
				
				if(response != null)
					response = response.replace("\"", "").replace("\n", "");
				
				if (!"ACK".equals(response)) {
					// Waits and retries: the delay grows by 15s up to 60s, then by 60s up to 300s
					synchronized (mTimeRequestMap) {
						if(mTimeRequestMap.containsKey((int)packg.getId())) {
							int time = mTimeRequestMap.get((int)packg.getId());
							
							// Per package the delay runs 15, 30, 45, 60, 120, 180, 240, 300, then
							// stays at 300 because neither branch adds to it.
							if(time < 60) {
								Log.d(TAG, "--> download pack... waiting ... atual " + mTimeRequestMap.get((int)packg.getId()) + "s");
								time += 15;
							} else if(time < 300) {
								Log.d(TAG, "--> download pack... waiting ... atual " + mTimeRequestMap.get((int)packg.getId()) + "s");
								time += 60;
							}
								
							mTimeRequestMap.put((int)packg.getId(), time);
							
						} else {
							Log.d(TAG, "--> download pack... waiting ... atual 0s ... setando para 15s");
							mTimeRequestMap.put((int)packg.getId(), 15);
						}
					}
					
					// The wait runs on its own thread so the response callback returns at once.
					// After it, downloadNext(false) retries the same head.
					new Thread() {
						
						@Override
						public void run() {
							try {
								Log.d(TAG, "--> download pack... waiting " + mTimeRequestMap.get((int)packg.getId()) + "s");
								Thread.sleep(mTimeRequestMap.get((int)packg.getId()) * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							downloadNext();
						}
					}.start();
				} else {
					String fileName = String.valueOf(packg.getId()) + ".zip";
					String remoteUrl = getServerUrl() + fileName;
					Log.d(TAG, "-->startDownload");
					// The finished file is handed to mOnDownloadCompleteListener.
					mDownloadManager.download(remoteUrl, FILE_PATH, fileName);
				}
			}
		});
	}

	/**
	 * Same fetch as the ACK branch of downloadPackage, without asking the server first.
	 */
	private void downloadReviewPackage(Package packg) {
		String fileName = String.valueOf(packg.getId()) + ".zip";
		String remoteUrl = getServerUrl() + fileName;
		Log.d("FileManager", "-->startDownload");
		mDownloadManager.download(remoteUrl, FILE_PATH, fileName);
	}
	
	/**
	 * Add package to download Queue
	 * @param packg - package to download
	 */
	public void addDownloadToQueue(Package packg) {
		// isValidToDownload may already have deleted an older, downloaded copy at this point.
		if(isValidToDownload(packg)) {
			// The duplicate check relies on Package equality.
			if (!mPackagesToDownload.contains(packg)) {
				Package packgSaved = mPackageDAO.getPackage(packg.getId());
				// New packages and still-valid stored ones are queued and saved with downloaded
				// false. A stored package marked invalid is queued again only when the incoming
				// revision is higher, and it is then marked valid.
				if(packgSaved == null || packgSaved.isValid()) {
					mPackagesToDownload.addLast(packg);
					packg.setDownloaded(false);
					mPackageDAO.createPackage(packg);
					Log.d(TAG, "-->savePackage, package saved");
				} else {
					if(packg.getRev() > packgSaved.getRev()) {
						mPackagesToDownload.addLast(packg);
						packg.setDownloaded(false);
						packg.setValid(true);
						mPackageDAO.createPackage(packg);
						Log.d(TAG, "-->UpdatePackage, package server rev > package local rev");
					}
				}
			}
		} else {
			Log.d(TAG, "---> package not valid");
		}
		
	}
	
	/**
	 * Add a list of package to download Queue
	 * @param packages
	 */
	public void addDownloadToQueue(List<Package> packages){
		for (Package pack : packages) {
			addDownloadToQueue(pack);
		}
	}
	
	public void startDownload(boolean updateAll) {
		// Only the first call of a run starts downloading. Later calls do nothing while
		// isDownloading is true, but packages added in the meantime are still picked up by the
		// running queue.
		if (!this.isDownloading) {
			this.isDownloading = true;
			downloadNext();
		}
	}
	
	/**
	 * Initiates the download
	 */
	public void startDownload() {
		startDownload(false);
	}
	
	/**
	 * Delete package files
	 * @param id - package id
	 */
	public void deletePackageFiles(Long id) {
		Log.d(TAG, "--> deletePackageFiles - id:" + id);
		// The same <filesDir>/packages/<id> folder that saveOnDatabase reads.
		final String directory = FILE_PATH + id;
		File dir = new File(directory);
		if (dir.exists()) {
			delete(dir);
		} else {
			Log.d(TAG, "not file.exists()");
		}
	}
	
	/**
	 * Run recursively to delete every element in the directory
	 * @param fileOrDirectory - path of file or directory to delete
	 */
	private void delete(File fileOrDirectory) {

		// Children are deleted depth first, so each directory is empty when its own delete runs.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {

				if (child.isDirectory()) {
					delete(child);
				}

				child.delete();
			}
		}

		fileOrDirectory.delete();
	}
	
	/**
	 * Unzip a InputStream in directory
	 * @param inputStream
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public void unzip(InputStream inputStream, Package save) throws IOException {
		// Entries are extracted relative to FILE_PATH, not to a package folder. saveOnDatabase
		// finds the files only if the archive puts them under a folder named after the package id.
		File targetDirector = new File(FILE_PATH);

		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
				inputStream));
		// id stays 0 for a null package, so saveOnDatabase then reads <filesDir>/packages/0/.
		long id = 0; 
		if(save != null)
			id = save.getId();
		try {
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[8192];
			String targetPath = targetDirector.getCanonicalPath();
			while ((ze = zis.getNextEntry()) != null) {
				File file = new File(targetDirector, ze.getName());
				String filePath = file.getCanonicalPath();
				// Rejects entries whose canonical path leaves the target, such as "../x". The
				// IOException makes the listener skip the package.
				if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator))
					throw new IOException("Entry is outside of the target directory: " + ze.getName());

				// Parent folders are created even when the archive has no directory entries for
				// them.
				File dir = ze.isDirectory() ? file : file.getParentFile();

				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
				if (ze.isDirectory())
					continue;
				FileOutputStream fout = new FileOutputStream(file);
				try {
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);						
					}
				} finally {
					fout.close();
				}
				
			}
		} finally {

			zis.close();

		}
		// Built after the stream is closed, so every extracted file is complete before it is
		// parsed.
		String targetDirectory = targetDirector.getPath() + "/" + id + "/";
		saveOnDatabase(targetDirectory, save);
	}
	
	/**
	 * Returns true as soon as one banner of the slide lacks img/small/<id>.jpg or
	 * img/large/<id>.jpg under the package folder.
	 */
	private boolean isMissingBanner(String targetDirectory, JSONObject jsonSlide) throws JSONException {
		boolean isMissingBanner = false;
		// Find banner json
		JSONArray jsonBanners = jsonSlide.getJSONArray("banners");
		for (int k = 0; k < jsonBanners.length(); k++) {
				
			JSONObject jsonBanner = jsonBanners.getJSONObject(k);
			
			int id = jsonBanner.getInt("id");
			
			File fileSmall = new File(targetDirectory, "img/" + SMALL + "/" + id + ".jpg");
			File fileLarge = new File(targetDirectory, "img/" + LARGE + "/" + id + ".jpg");
			
			if(!fileSmall.exists() || !fileLarge.exists()) {
				isMissingBanner = true;
				break;
			}
		}
		return isMissingBanner;
	}
	
	
	/**
	 * Needs json.txt and an img/small folder in the package folder. A missing folder throws
	 * FileNotFoundException, which the download listener handles by skipping the package.
	 */
	private void saveOnDatabase(String targetDirectory, Package gcmPackage)
			throws IOException {
		Log.d(TAG, "--> saveOnDatabase, targetDirectory:" + SMALL);

		File jsonFile = new File(targetDirectory, "json.txt");
		File imgFolder = new File(targetDirectory, "img/" + SMALL);
		File[] images = imgFolder.listFiles();
		if (images == null)
			throw new FileNotFoundException("No image folder: " + imgFolder.getPath());
		StringBuilder text = new StringBuilder();
		Log.d(TAG, "--> saveOnDatabase, size:" + images.length);
		// Lines are joined without separators, which JSON parsing tolerates between tokens.
		BufferedReader br = new BufferedReader(new FileReader(jsonFile));
		String line;

		while ((line = br.readLine()) != null) {
			text.append(line);
		}

		br.close();
		
		SQLiteDatabase database = WidgetDatabase.getInstance()
				.getWritableDatabase();
		// The rows below are committed only if setTransactionSuccessful runs. A JSONException or a
		// rejected package leaves endTransaction to roll them all back.
		database.beginTransaction();

		try {

			JSONObject json = new JSONObject(text.toString());
			JSONObject jsonPackage = json.getJSONObject("package");
			JSONArray jsonSlides = jsonPackage.getJSONArray("slides");
			BannerDAO bannerDao = new BannerDAO();
			SlideDAO slideDao = new SlideDAO();
			SlideHasBannerDAO slideHasBannerDao = new SlideHasBannerDAO();
			PackageHasSlideDAO packageHasSlideDao = new PackageHasSlideDAO();

			Package aPackage = packageFromJson(jsonPackage);
			// The revision of the queued package overrides the one in json.txt.
			if(gcmPackage != null)
				aPackage.setRev(gcmPackage.getRev());
			
			Log.e(TAG, " >> jsonPackage: " + jsonPackage.toString());
			// validatePackage decides whether the package is still wanted. If it is not, its
			// unpacked files are removed and nothing is committed.
			if (aPackage != null && mPackageDAO.validatePackage(aPackage)) {
				
				Log.e(TAG, " >> Creating a valid package - id: " + aPackage.getId() + "  - rev: " + aPackage.getRev());
				
				mPackageDAO.createPackage(aPackage);
				for (int i = 0; i < jsonSlides.length(); i++) {

					JSONObject jsonSlide = jsonSlides.getJSONObject(i);
					
					// A slide with any missing banner image is left out entirely, but only when
					// the package id is above 0.
					if(aPackage.getId() > 0 && isMissingBanner(targetDirectory, jsonSlide)) {
						continue;
					}
					
					Slide slide = slideFromJson(jsonSlide);
					PackageHasSlide phs = new PackageHasSlide();

					slideDao.createSlide(slide);

					phs.setPackageId(aPackage.getId());
					phs.setSlideId(slide.getId());
					phs.setPosition(jsonSlide.getInt("position"));
					packageHasSlideDao.createPackageHasSlide(phs);

					JSONArray jsonBanners = jsonSlide.getJSONArray("banners");

					for (int j = 0; j < jsonBanners.length(); j++) {

						JSONObject jsonBanner = jsonBanners.getJSONObject(j);
						
						Banner banner = bannerFromJson(jsonBanner, images,
								targetDirectory);
						SlideHasBanner shb = new SlideHasBanner();
						// The link row uses the banner returned by createBanner, not the parsed
						// object.
						banner = bannerDao.createBanner(banner);
						
						shb.setSlideId(slide.getId());
						shb.setBannerId(banner.getId());
						shb.setPosition(jsonBanner.getInt("position"));
						
						slideHasBannerDao.createSlideHasBanner(shb);
					}
				}

				database.setTransactionSuccessful();
				
			} else if(aPackage != null) {
				Log.e(TAG, " >> Package already deleted - id: " + aPackage.getId());
				deletePackageFiles(aPackage.getId());
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		database.endTransaction();
	}
	
	/**
	 * Matches by the prefix "id.", so 12 finds "12.jpg" or "12.png" but not "123.jpg". Returns
	 * null when nothing matches.
	 */
	private String fileNameForBanner(long idBanner, File[] files) {
		String name = String.valueOf(idBanner) + '.';
		for (File f : files) {
			if (f.isFile() && f.getName().startsWith(name)) {
				return f.getName();
			}
		}
		return null;
	}
	
	/**
	 * A package read from json.txt is marked valid and downloaded, unlike addDownloadToQueue,
	 * which saves it with downloaded false.
	 */
	private Package packageFromJson(JSONObject obj) throws JSONException {
		Log.d(TAG, "--> packageFromJson");
		Package packg = new Package();
		packg.setId(obj.getInt("id"));
		packg.setEndDate(obj.getString("end_date"));
		packg.setAllTime(obj.getInt("all_time"));
		packg.setPeriod(obj.getInt("period"));
		packg.setReleaseDate(obj.getString("release_date"));
		packg.setRev(obj.getInt("rev"));
		packg.setValid(true);
		packg.setDownloaded(true);
		return packg;
	}
	
	private Slide slideFromJson(JSONObject obj) throws JSONException {
		Slide slide = new Slide();
		slide.setServerId(obj.getInt("id"));
		slide.setHasBackground(obj.getInt("has_background"));
		slide.setLayoutId(obj.getInt("layout_id"));
		slide.setBackgroundColor(obj.getString("background_color"));
		return slide;
	}
	
	private Banner bannerFromJson(JSONObject obj, File[] files,
			String targetDirector) throws JSONException {
		Banner banner = new Banner();
		banner.setServerId(obj.getInt("id"));
		String name = fileNameForBanner(banner.getServerId(), files);
		// getImagePath resolves the "#" folder for each widget size, while the file name was
		// looked up in the small folder's listing for both sizes.
		banner.setImagePath(targetDirector + "/img/#/" + name);
		banner.setUrl(obj.getString("url"));
		if(name == null)
			Log.e(TAG, "image name is null");
		return banner;
	}
}
