package com.lge.advertisementwidget.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lge.advertisementwidget.model.SlideHasBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle Database deals using the Slide_has_banner table for Posca Package
 *
 */
public class SlideHasBannerDAO extends AbstractDAO {
    public static final String TABLE_NAME = "slide_has_banner";
    public static final String COLUMN_BANNER_ID = "banner_id";
    /**
     * Column order here fixes the indexes read back in cursorToSlideHasBanner: 0 is slide_id, 1 is
     * banner_id, 2 is position.
     */
    private String[] mAllColumns = {"slide_id", COLUMN_BANNER_ID, "position"};

    /**
     * Method used on Database Helper to create this table
     *
     * @param database The SQLiteDatabase in which the table is created.
     */
    public static void createTable(SQLiteDatabase database) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("CREATE TABLE IF NOT EXISTS ");
        stringBuilder.append(TABLE_NAME);
        stringBuilder.append("(");
        stringBuilder.append("slide_id INTEGER NOT NULL, ");
        stringBuilder.append(COLUMN_BANNER_ID + " INTEGER NOT NULL,");
        stringBuilder.append("position INTEGER, ");
        // The composite key allows a banner to appear only once per slide, and the same banner may
        // sit on many slides.
        stringBuilder.append("PRIMARY KEY(slide_id, " + COLUMN_BANNER_ID + "));");

        database.execSQL(stringBuilder.toString());
    }

    /**
     * Create a row on slide_has_banner table based on the received param
     *
     * @param slideHasBanner SlideHasBanner object
     * @return True when successfully created, False when fail
     */
    public boolean createSlideHasBanner(SlideHasBanner slideHasBanner) {
        ContentValues contentValues = new ContentValues();

        //Insert relationship data in table
        contentValues.put("slide_id", slideHasBanner.getSlideId());
        contentValues.put(COLUMN_BANNER_ID, slideHasBanner.getBannerId());
        contentValues.put("position", slideHasBanner.getPosition());

        // CONFLICT_REPLACE overwrites an existing (slide_id, banner_id) row, so re-inserting the
        // pair only updates its position. Returns false only when insert reports -1.
        return mDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE) > 0;
    }

    /**
     * Return the SlideHasBanner objects of the given slide
     *
     * @param id The slide id
     * @return List of SlideHasBanner
     */
    public List<SlideHasBanner> getSlideHasBanner(long id) {
        List<SlideHasBanner> slideHasBannerList = new ArrayList<>();

        // No orderBy is passed, so rows come back in SQLite's own order, not sorted by position.
        Cursor cursor = mDatabase.query(TABLE_NAME,
                mAllColumns, "slide_id = " + id, null, null, null, null);

        // On an empty result moveToFirst leaves the cursor after last, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            SlideHasBanner slideHasBanner = cursorToSlideHasBanner(cursor);
            slideHasBannerList.add(slideHasBanner);
            cursor.moveToNext();
        }

        cursor.close();

        return slideHasBannerList;
    }

    /**
     * Only the slide id of the given object is used; every banner row of that slide is removed.
     */
    public boolean deleteSlideHasBannerBySlide(SlideHasBanner slide) {
        long id = slide.getSlideId();
        return deleteSlideHasBannerBySlide(id);
    }

    public boolean deleteSlideHasBannerBySlide(long id) {
        // Returns false when the slide had no rows, not only on error.
        return mDatabase.delete(TABLE_NAME,
                "slide_id = " + id, null) > 0;
    }

    /**
     * Return all the SlideHasBanner objects stored in this table
     *
     * @return List of SlideHasBanner
     */
    public List<SlideHasBanner> getAllSlides() {
        List<SlideHasBanner> slideHasBannerList = new ArrayList<>();

        Cursor cursor = mDatabase.query(TABLE_NAME,
                mAllColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            SlideHasBanner slideHasBanner = cursorToSlideHasBanner(cursor);
            slideHasBannerList.add(slideHasBanner);
            cursor.moveToNext();
        }

        cursor.close();

        return slideHasBannerList;
    }

    private SlideHasBanner cursorToSlideHasBanner(Cursor cursor) {
        SlideHasBanner slideHasBanner = new SlideHasBanner();

        // Ids are read with getInt, so values above the int range would be truncated when read
        // back.
        slideHasBanner.setSlideId(cursor.getInt(0));
        slideHasBanner.setBannerId(cursor.getInt(1));
        slideHasBanner.setPosition(cursor.getInt(2));

        return slideHasBanner;
    }

    @Override
    public boolean deleteAllRows() {
        // Returns false when the table was already empty.
        return mDatabase.delete(TABLE_NAME, null, null) > 0;
    }
}
