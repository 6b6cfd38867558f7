/*
 * Stores slides in SQLite and links each slide to banners through SlideHasBannerDAO and BannerDAO.
 * Each slide has a local autoincrement id and a server id. getSlide and getSlideByServerId also
 * load the slide's banners, while getAllSlides returns slides without them. deleteSlide removes
 * the banner relations and banners before the slide row, inside one transaction.
 * getSlideWaitingTime goes from a slide to its package through PackageHasSlideDAO and reads that
 * package's period through PackageDAO.
 */
package com.lge.advertisementwidget.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lge.advertisementwidget.enums.WidgetSize;
import com.lge.advertisementwidget.model.Banner;
import com.lge.advertisementwidget.model.Slide;
import com.lge.advertisementwidget.model.SlideHasBanner;

import java.util.ArrayList;
import java.util.List;

public class SlideDAO extends AbstractDAO {

    public static final String TABLE_NAME = "slide";
    public static final String COLUMN_LAYOUT_ID = "layout_id";
    public static final String COLUMN_HAS_BACKGROUND = "has_background";
    public static final String COLUMN_BACKGROUND_COLOR = "background_color";
    public static final String COLUMN_NAME = "slide_name";

    /**
     * The order here fixes the cursor indices used by cursorToSlide.
     */
    private String[] mAllColumns = {
            "id", "server_id", COLUMN_LAYOUT_ID, COLUMN_HAS_BACKGROUND,
            COLUMN_BACKGROUND_COLOR, COLUMN_NAME
    };
    private BannerDAO mBannerDAO;
    private SlideHasBannerDAO mSlideHasBannerDAO;

    /**
     * The widget size is passed only to BannerDAO.
     */
    public SlideDAO(WidgetSize widgetSize) {
        mBannerDAO = new BannerDAO(widgetSize);
        mSlideHasBannerDAO = new SlideHasBannerDAO();
    }

    public SlideDAO() {
        this(WidgetSize.SMALL);
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME);
        sb.append("(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
        sb.append("server_id INTEGER,");
        sb.append(COLUMN_LAYOUT_ID + " INTEGER NOT NULL,");
        sb.append(COLUMN_HAS_BACKGROUND + " INTEGER,");
        sb.append(COLUMN_BACKGROUND_COLOR + " TEXT, ");
        sb.append(COLUMN_NAME + " TEXT NOT NULL DEFAULT '');");
        db.execSQL(sb.toString());
    }

    /**
     * No id is put, so each call inserts a new autoincrement row even for a server id already
     * stored. The returned rowid, -1 on failure, is written back into the slide before the result
     * is reported.
     */
    public boolean createSlide(Slide slide) {
        ContentValues values = new ContentValues();
        values.put("server_id", slide.getServerId());
        values.put(SlideDAO.COLUMN_LAYOUT_ID, slide.getLayoutId());
        values.put(SlideDAO.COLUMN_HAS_BACKGROUND, slide.getHasBackground());
        values.put(SlideDAO.COLUMN_BACKGROUND_COLOR, slide.getBackgroundColor());
        values.put(SlideDAO.COLUMN_NAME, slide.getSlideName());

        long idInsercao = mDatabase.insertWithOnConflict(TABLE_NAME, null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
        slide.setId(idInsercao);

        Log.d("SlideDAO", "slide id: " + idInsercao);
        Log.d("SlideDAO", "slide server id: " + slide.getServerId());
        return idInsercao > 0;
    }

    /**
     * Both lookups create fresh DAO instances. A slide with no package relation resolves to
     * package 0, and a package with no row gives 0.
     */
    public int getSlideWaitingTime(long slideId) {
        PackageHasSlideDAO packageHasSlide = new PackageHasSlideDAO();
        long packageId = packageHasSlide.getPackageIdFromSlideId(slideId);
        return new PackageDAO().getPackageWaitingTime(packageId);
    }

    public int getSlideCount() {
        // The row count is narrowed from long to int.
        return (int) DatabaseUtils.queryNumEntries(mDatabase, TABLE_NAME);
    }

    public Slide getSlide(long id) {

        Slide slide = null;
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, "id = " + id,
                null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                slide = cursorToSlide(cursor);
                // Banners are loaded in the order of the slide's relation rows, one getBanner call
                // each.
                slide.setBannersGroup(getBannersFromSlide(slide.getId()));
            }
            cursor.close();
        }
        return slide;
    }

    /**
     * Returns the first matching row when several slides share a server id, or null when none
     * match.
     */
    public Slide getSlideByServerId(long serverId) {

        Slide slide = null;
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, "server_id = "
                + serverId,
                null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                slide = cursorToSlide(cursor);
                slide.setBannersGroup(getBannersFromSlide(slide.getId()));
            }
            cursor.close();
        }
        return slide;
    }

    public boolean deleteSlide(Slide slide) {
        long id = slide.getId();
        return deleteSlide(id);
    }

    /**
     * The commit depends only on the final slide-row delete; if no slide row matches,
     * endTransaction rolls back the relation and banner deletes too.
     */
    public boolean deleteSlide(long id) {
        mDatabase.beginTransaction();
        boolean delete = false;

        List<SlideHasBanner> shbList = mSlideHasBannerDAO.getSlideHasBanner(id);
        // Each relation's banner is deleted by its id, which also removes that banner from any
        // other slide that uses it.
        for (SlideHasBanner shb : shbList) {
            boolean isOk = mSlideHasBannerDAO.deleteSlideHasBannerBySlide(shb.getSlideId());
            Log.d("SlideDAO", "delete shb id:" + shb.getBannerId() + " isOk:" + isOk);

            isOk = mBannerDAO.deleteBanner(shb.getBannerId());
            Log.d("SlideDAO", "delete banner id:" + shb.getBannerId() + " isOk:" + isOk);
        }

        delete = mDatabase.delete(TABLE_NAME, "id = " + id, null) > 0;

        if (delete) {
            mDatabase.setTransactionSuccessful();
        }
        mDatabase.endTransaction();
        return delete;
    }

    public List<Long> getSlideIds() {
        List<Long> ids = new ArrayList<Long>();
        String[] columns = {
                "id"
        };
        Cursor cursor = mDatabase.query(TABLE_NAME, columns, null, null, null,
                null,
                null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getLong(0));
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

    /**
     * Unlike getSlide, these slides come back without banners.
     */
    public List<Slide> getAllSlides() {
        List<Slide> slides = new ArrayList<Slide>();

        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Slide slide = cursorToSlide(cursor);
                slides.add(slide);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return slides;
    }

    private List<Banner> getBannersFromSlide(long slideId) {
        // The relation DAO field is replaced by a new instance on every call.
        mSlideHasBannerDAO = new SlideHasBannerDAO();
        List<Banner> banners = new ArrayList<Banner>();
        List<SlideHasBanner> slideBannersRelationList = mSlideHasBannerDAO
                .getSlideHasBanner(slideId);

        for (SlideHasBanner slideHasBanner : slideBannersRelationList) {
            banners.add(mBannerDAO.getBanner(slideHasBanner.getBannerId()));
        }
        return banners;
    }

    /**
     * Reads columns by the positions in mAllColumns: id, server id, layout, background flag,
     * background color, name.
     */
    private Slide cursorToSlide(Cursor cursor) {
        Slide slide = new Slide();
        slide.setId(cursor.getLong(0));
        slide.setServerId(cursor.getLong(1));
        slide.setLayoutId(cursor.getInt(2));
        slide.setHasBackground(cursor.getInt(3));
        slide.setBackgroundColor(cursor.getString(4));
        slide.setSlideName(cursor.getString(5));
        return slide;
    }

    @Override
    public boolean deleteAllRows() {
        // Only slide rows are removed; banner relations and banners remain.
        return mDatabase.delete(TABLE_NAME, null, null) > 0;
    }
}
