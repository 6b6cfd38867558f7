package com.lge.advertisementwidget.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lge.advertisementwidget.core.manager.FileManager;
import com.lge.advertisementwidget.enums.BannerType;
import com.lge.advertisementwidget.enums.WidgetSize;
import com.lge.advertisementwidget.model.Banner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The banner sqlite database DAO.
 */
public class BannerDAO extends AbstractDAO {

    private static final String TAG = "BannerDAO";

    public static final String TABLE_NAME       = "banner";
    public static final String COLUMN_IMAGE_PATH= "image_path";
    public static final String COLUMN_URL       = "url";
    public static final String COLUMN_SHORT_URL = "short_url";
    public static final String COLUMN_TYPE      = "type";
    public static final String COLUMN_NAME      = "banner_name";

    /**
     * The order here fixes the column indexes used in cursorToBanner; changing one without the
     * other misreads fields.
     */
    private String[] mAllColumns = { COLUMN_ID,
                                     COLUMN_SERVER_ID,
                                     COLUMN_IMAGE_PATH,
                                     COLUMN_URL,
                                     COLUMN_SHORT_URL,
                                     COLUMN_TYPE,
                                     COLUMN_NAME
    };

    /**
     * The widget size picks which image variant cursorToBanner loads from disk.
     */
    private WidgetSize mSize;

    /**
     * The default  Banner Dao constructor. BannerDAO(The default banner small size).
     */
    public BannerDAO() {
        this(WidgetSize.SMALL);
    }

    /**
     * Constructor which choose the banner size/
     * @param pSize The {@link WidgetSize}
     */
    public BannerDAO(WidgetSize pSize) {
        // Call the parent constructor
        super();
        mSize = pSize;
    }

    /**
     * Method responsible to create the table.
     * @param pDatabase The current {@link SQLiteDatabase}
     */
    public static void createTable(SQLiteDatabase pDatabase) {
        // The defaults here must match the ALTER statements in WidgetDatabase.onUpgrade, so that
        // new and upgraded installs end up with the same schema.
        String createTableCommand = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + "(" + COLUMN_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + COLUMN_SERVER_ID       + " INTEGER, "
                + COLUMN_IMAGE_PATH      + " TEXT, "
                + COLUMN_URL             + " TEXT, "
                + COLUMN_SHORT_URL       + " TEXT NOT NULL DEFAULT '', "
                + COLUMN_TYPE            + " INTEGER NOT NULL DEFAULT " + getDefaultType() + ", "
                + COLUMN_NAME            + " TEXT NOT NULL DEFAULT ''" + ");";
        pDatabase.execSQL(createTableCommand);
    }

    /**
     * Method responsible to get the DEFAULT BannerType type for database.
     * @return The default {@link BannerType}
     */
    public static int getDefaultType() {
        return BannerType.URL.getValue();
    }

    /**
     * Create a Banner database.
     * @param pBanner The Banner to save into database.
     * @return The created Banner.
     */
    public Banner createBanner(Banner pBanner) {
        // Create a ContentValues.
        ContentValues contentValues = new ContentValues();
        // Fill the ContentValues, column => value.
        contentValues.put(COLUMN_SERVER_ID,     pBanner.getServerId());
        contentValues.put(COLUMN_IMAGE_PATH,    pBanner.getImagePath());
        contentValues.put(COLUMN_URL,           pBanner.getUrl());
        contentValues.put(COLUMN_SHORT_URL,     pBanner.getShortUrl());
        contentValues.put(COLUMN_TYPE,          pBanner.getType());
        contentValues.put(COLUMN_NAME,          pBanner.getBannerName());

        // CONFLICT_REPLACE only takes effect on a key clash. server_id has no unique constraint,
        // so saving the same server banner twice creates two rows.
        long id = mDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);

        // Insert returns -1 on failure. The method then returns null instead of the Banner that
        // was passed in.
        if (id != -1) {
            pBanner.setId(id);
        } else {
            pBanner = null;
        }

        return pBanner;
    }

    /**
     * Method responsible to update  a Banner database.
     * @param pBanner The Banner to update.
     * @return true if everything was ok.
     */
    public boolean update(Banner pBanner) {
        // Create a ContentValues.
        ContentValues contentValues = new ContentValues();
        // Fill the ContentValues, column => value.
        contentValues.put(COLUMN_SERVER_ID,     pBanner.getServerId());
        contentValues.put(COLUMN_IMAGE_PATH,    pBanner.getImagePath());
        contentValues.put(COLUMN_URL,           pBanner.getUrl());
        contentValues.put(COLUMN_SHORT_URL,     pBanner.getShortUrl());
        contentValues.put(COLUMN_TYPE,          pBanner.getType());
        contentValues.put(COLUMN_NAME,          pBanner.getBannerName());

        return mDatabase.update(TABLE_NAME, contentValues,
                COLUMN_ID + " = " + pBanner.getId(), null) > 0;
    }

    /**
     * Method responsible to get a Banner by its id.
     * @param pId The id of the Banner.
     * @return a Banner, or null if there is none.
     */
    public Banner getBanner(long pId) {

        // The id is concatenated as a long, so no quoting is needed.
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, COLUMN_ID + " = "
                + pId, null, null, null, null);

        if (cursor == null) {
            return null;
        }

        Banner banner = null;
        if (cursor.moveToFirst()) {
            banner = cursorToBanner(cursor);
        }
        cursor.close();
        return banner;
    }

    /**
     * Get a Banner by its server id.
     * @param pServerId The id of the Banner.
     * @return a Banner, or null if there is none.
     */
    public Banner getBannerByServerId(long pServerId) {

        // When several rows share the server id, only the first row the cursor returns is used.
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, COLUMN_SERVER_ID + " = "
                + pServerId, null, null, null, null);

        if (cursor == null) {
            return null;
        }

        Banner banner = null;
        if (cursor.moveToFirst()) {
            banner = cursorToBanner(cursor);
        }
        cursor.close();
        return banner;
    }

    /**
     * Delete a Banner which matches the provided id to delete.
     * @param pId The Banner id.
     * @return true if everything was ok.
     */
    public boolean deleteBanner(long pId) {
        return mDatabase.delete(TABLE_NAME, COLUMN_ID + " = " + pId, null) > 0;
    }

    /**
     * Get all banners.
     * @return A list of banners.
     */
    public List<Banner> getAllBanners() {
        List<Banner> banners = new ArrayList<>();

        // Unlike the single-row getters, there is no null check on the cursor here. An empty table
        // skips the loop and returns an empty list.
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Banner banner = cursorToBanner(cursor);
            banners.add(banner);
            cursor.moveToNext();
        }
        cursor.close();
        return banners;
    }

    /**
     * Reads columns by position in mAllColumns order. The Bitmap is decoded from disk for every
     * row, which makes bulk reads costly.
     */
    private Banner cursorToBanner(Cursor pCursor) {

        Banner banner = new Banner();

        banner.setId(pCursor.getLong(0));
        banner.setServerId(pCursor.getLong(1));
        banner.setImagePath(pCursor.getString(2));
        banner.setUrl(pCursor.getString(3));
        banner.setShortUrl(pCursor.getString(4));
        banner.setType(pCursor.getInt(5));
        banner.setBannerName(pCursor.getString(6));

        FileManager fileManager = FileManager.getInstance();
        String imagePath;
        // Set Bitmap.
        imagePath = fileManager.getImagePath(banner.getImagePath(), mSize);
        File imgFile = new File(imagePath);

        // If the file exists, set it to the Banner model.
        if (imgFile.exists()) {
            Bitmap img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            banner.setBitmap(img);
        }

        return banner;
    }

    /** @see com.lge.advertisementwidget.database.dao.AbstractDAO#deleteAllRows() */
    @Override
    public boolean deleteAllRows() {
        return mDatabase.delete(BannerDAO.TABLE_NAME, null, null) > 0;
    }

    /**
     * Print banners, for debug purposes.
     */
    public void printBanners() {
        List<Banner> banners = this.getAllBanners();

        Log.d(TAG, "################################## Print all banners ##################################");

        for (Banner banner : banners) {
            Log.d(TAG, "\tId: " + banner.getId() + "\tServerId: " + banner.getServerId() + "\tBannerName: "
                    + banner.getBannerName() + "\tUrl: " + banner.getUrl());

        }

        Log.d(TAG, "#######################################################################################");
    }

}
