/*
 * Stores advertisement packages in SQLite and walks their links to slides, deletion records and
 * files on disk. Create, delete and validate go through one synchronized dispatcher on this
 * instance. Deleting a package records its id and revision with PackageDeletedDAO, removes its
 * files through FileManager, removes its slide relations and slides, and then removes the package
 * row, all inside one transaction. Reads return bare packages, except getAllPackages, which also
 * attaches slides through PackageHasSlideDAO and SlideDAO. getValidSlideIds picks packages by
 * their release and end dates and falls back to package 0 when none is in its date window.
 */
package com.lge.advertisementwidget.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lge.advertisementwidget.core.manager.FileManager;
import com.lge.advertisementwidget.enums.WidgetSize;
import com.lge.advertisementwidget.model.Package;
import com.lge.advertisementwidget.model.PackageHasSlide;
import com.lge.advertisementwidget.model.Slide;
import com.lge.advertisementwidget.util.DateFormattingUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PackageDAO extends AbstractDAO {
    public static final String TABLE_NAME = "package";
    public static final String COLUMN_PERIOD = "period";
    public static final String COLUMN_REV = "rev";
    public static final String COLUMN_RELEASE_DATE = "release_date";
    public static final String COLUMN_END_DATE = "end_date";
    public static final String COLUMN_ALL_TIME = "all_time";
    public static final String COLUMN_NAME = "package_name";
    private static final String COLUMN_VALID = "valid";
    private static final String COLUMN_DOWNLOADED = "downloaded";

    /**
     * Id of the bundled package; getValidPackageIds excludes it and getValidSlideIds uses it only
     * as a fallback.
     */
    private static final long DEFAULT_PACKAGE_ID = 0L;

    /**
     * The order here fixes the cursor indices read by cursorToPackage, so the two must change
     * together; it differs from the column order in createTable, which does not matter because
     * queries name their columns.
     */
    private String[] mAllColumns = {"id", COLUMN_PERIOD, COLUMN_REV,
            COLUMN_RELEASE_DATE, COLUMN_END_DATE, COLUMN_ALL_TIME,
            COLUMN_DOWNLOADED, COLUMN_VALID, COLUMN_NAME};

    private SlideDAO mSlideDAO;
    private PackageHasSlideDAO mPackageHasSlideDAO;
    private PackageDeletedDAO mPackageDeletedDAO;

    /**
     * The widget size goes to SlideDAO, which hands it on to BannerDAO when banners are loaded.
     */
    public PackageDAO(WidgetSize widgetSize) {
        super();
        mSlideDAO = new SlideDAO(widgetSize);
        mPackageHasSlideDAO = new PackageHasSlideDAO();
        mPackageDeletedDAO = new PackageDeletedDAO();
    }

    public PackageDAO() {
        this(WidgetSize.SMALL);
    }

    private enum PackageAction {
        CREATE,
        DELETE,
        VALIDATE
    }

    public boolean createPackage(Package pkg) {
        return executeAction(PackageAction.CREATE, pkg);
    }

    public boolean deletePackage(Package pkg) {
        return executeAction(PackageAction.DELETE, pkg);
    }

    public boolean validatePackage(Package pkg) {
        return executeAction(PackageAction.VALIDATE, pkg);
    }

    /**
     * Being synchronized, only one create, delete or validate runs at a time on a given instance.
     */
    private synchronized boolean executeAction(PackageAction action, Package pkg) {
        return action == PackageAction.DELETE ? delete(pkg)
                : action == PackageAction.CREATE ? create(pkg)
                        : action == PackageAction.VALIDATE ? validate(pkg) : false;
    }

    /**
     * A package passes unless the exact (id, rev) pair was recorded at deletion, so package 5
     * deleted at rev 3 is rejected at rev 3 but accepted again at rev 4.
     */
    private boolean validate(Package pkg) {
        return !mPackageDeletedDAO.packageHasDeleted(pkg);
    }

    private boolean create(Package pkg) {

        ContentValues values = new ContentValues();
        values.put("id", pkg.getId());
        values.put(PackageDAO.COLUMN_PERIOD, pkg.getPeriod());
        values.put(PackageDAO.COLUMN_REV, pkg.getRev());
        values.put(PackageDAO.COLUMN_RELEASE_DATE, pkg.getReleaseDate());
        values.put(PackageDAO.COLUMN_END_DATE, pkg.getEndDate());
        values.put(PackageDAO.COLUMN_ALL_TIME, pkg.getAllTime());
        values.put(PackageDAO.COLUMN_VALID, pkg.isValid());
        values.put(PackageDAO.COLUMN_DOWNLOADED, pkg.isDownloaded());
        values.put(PackageDAO.COLUMN_NAME, pkg.getPackageName());

        // CONFLICT_REPLACE overwrites an existing row with the same id. Because id is an INTEGER
        // PRIMARY KEY, the returned rowid equals the package id, so the result is true only for
        // positive ids, and package 0 reports false even when it is stored.
        long insertedId = mDatabase.insertWithOnConflict(TABLE_NAME, null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d("PackageDAO", "Package created - id: " + pkg.getId() + " - rev: " + pkg.getRev());
        return insertedId > 0; // created
    }

    private boolean delete(Package pkg) {
        // The commit depends only on the final package-row delete; if no row matches,
        // endTransaction rolls the transaction back. The files removed below are on disk and are
        // not restored in that case.
        mDatabase.beginTransaction();
        boolean delete = false;

        long packageId = pkg.getId();
        // delete files
        FileManager.getInstance().deletePackageFiles(packageId);
        Log.d("PackageDAO", "DeletePackage - id: " + pkg.getId() + " - rev: " + pkg.getRev());
        // The (id, rev) record written here is what later makes validatePackage refuse the same
        // revision.
        mPackageDeletedDAO.addPackage(pkg);

        // delete register on table package_has_slide
        List<PackageHasSlide> phsList = mPackageHasSlideDAO.getPackageHasSlide(packageId);
        for (PackageHasSlide phs : phsList) {
            Log.d("PackageDAO", "delete phs id:" + phs.getSlideId());
            mPackageHasSlideDAO.deletePackageHasSlideByPackage(phs.getPackageId());

            // delete slides
            Log.d("PackageDAO", "delete slide id:" + phs.getSlideId());
            mSlideDAO.deleteSlide(phs.getSlideId());
        }

        // The package row is removed last, after its relations and slides.
        delete = mDatabase.delete(TABLE_NAME, "id = " + packageId, null) > 0;

        if (delete) {
            mDatabase.setTransactionSuccessful();
        }
        mDatabase.endTransaction();
        return delete;
    }

    public Package getPackage(long id) {
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, "id = " + id,
                null, null, null, null);
        Package pkg = null;
        // On an empty result isAfterLast is already true, so an unknown id returns null. The
        // returned package has no slides attached.
        if (cursor != null && !cursor.isAfterLast()) {
            cursor.moveToFirst();
            pkg = cursorToPackage(cursor);
            cursor.close();
        }
        return pkg;
    }

    /**
     * Returns the period column of the package, or 0 when no row matches;
     * SlideDAO.getSlideWaitingTime reaches this through a slide's package id.
     */
    public int getPackageWaitingTime(long id) {
        Cursor cursor = mDatabase.query(TABLE_NAME, new String[] {
                COLUMN_PERIOD
        }, "id = " + id, null, null, null, null);
        int packagePeriod = 0;
        if (cursor != null && !cursor.isAfterLast()) {
            cursor.moveToFirst();
            packagePeriod = cursor.getInt(0);
            cursor.close();
        }
        return packagePeriod;
    }

    public List<Package> getAllPackages() {
        List<Package> packages = new ArrayList<Package>();

        // Only rows with valid = 1 are returned.
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, COLUMN_VALID
                + " = 1", null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Package pkg = cursorToPackage(cursor);
            packages.add(pkg);
            cursor.moveToNext();
        }

        // Every relation row is loaded, not just those of the packages above. There is no ORDER
        // BY, so slides are attached in the order the query returns them and the position column
        // is not used.
        List<PackageHasSlide> slideList = mPackageHasSlideDAO.getAllPackageHasSlides();
        insertSlidesOnPackages(packages, mSlideDAO, slideList);
        cursor.close();
        return packages;
    }

    public List<Package> getPackagesToDownload() {
        List<Package> packages = new ArrayList<Package>();

        // Packages still to fetch are those with downloaded = 0 that are also valid; no slides are
        // attached.
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns,
                COLUMN_DOWNLOADED + " = 0 AND " + COLUMN_VALID + " = 1", null,
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Package pkg = cursorToPackage(cursor);
            packages.add(pkg);
            cursor.moveToNext();
        }

        cursor.close();
        return packages;
    }

    public List<PackageHasSlide> getValidSlideIds() {
        List<Long> packageIds = getValidPackageIds();

        // When no downloaded package is inside its date window, the relations of package 0 are
        // returned instead. For example, if every package has an end date in the past, the list
        // becomes [0] and only package 0's slides are returned.
        if (packageIds.isEmpty()) {
            packageIds.add(DEFAULT_PACKAGE_ID);
        }
        List<PackageHasSlide> slideIds = new ArrayList<PackageHasSlide>();
        for (long packageId : packageIds) {
            for (PackageHasSlide packageHasSlide : mPackageHasSlideDAO.getPackageHasSlide(packageId)) {
                slideIds.add(packageHasSlide);
            }
        }
        return slideIds;
    }

    private List<Long> getValidPackageIds() {
        List<Long> ids = new ArrayList<Long>();

        String[] columns = {
                "id", COLUMN_RELEASE_DATE, COLUMN_END_DATE
        };
        // Only downloaded packages are considered, and package 0 is always excluded; the valid
        // column is not checked here.
        String where = PackageDAO.COLUMN_DOWNLOADED + " = 1 AND id != "
                + DEFAULT_PACKAGE_ID;

        Cursor cursor = mDatabase.query(PackageDAO.TABLE_NAME, columns, where,
                null, null,
                null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                Date now = new Date();
                Date reviewStartTime = DateFormattingUtils.dateFormatter.parse(cursor.getString(1));
                // A row is kept when now is after its release date and its end date is empty or
                // still ahead. For example, released yesterday with an empty end date is kept, and
                // ended an hour ago is dropped.
                if (now.after(reviewStartTime)) {
                    if (cursor.getString(2).isEmpty()
                            || now.before(DateFormattingUtils.dateFormatter.parse(cursor
                                    .getString(2)))) {
                        ids.add(cursor.getLong(0));
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

    private void insertSlidesOnPackages(List<Package> packages, SlideDAO slideDAO,
            List<PackageHasSlide> packageHasSlideList) {
        // Each relation costs a linear search of the package list plus one getSlide call, which
        // also loads that slide's banners.
        for (PackageHasSlide packageHasSlide : packageHasSlideList) {
            Package currentPackage = getPackageByIdOnList(packages,
                    packageHasSlide.getPackageId());
            Slide slide = slideDAO.getSlide(packageHasSlide.getSlideId());
            // relations may point to packages that are not in the list (e.g. not valid)
            if (currentPackage != null && slide != null) {
                currentPackage.addSlide(slide);
            }
        }
    }

    private Package getPackageByIdOnList(List<Package> packages, long packageId) {
        for (Package pkg : packages) {
            if (pkg.getId() == packageId) {
                return pkg;
            }
        }
        return null;
    }

    /**
     * The indices follow mAllColumns; the downloaded and valid flags are stored as integers, and
     * any nonzero value reads as true.
     */
    private Package cursorToPackage(Cursor cursor) {
        Package pkg = new Package();
        pkg.setId(cursor.getLong(0));
        pkg.setPeriod(cursor.getInt(1));
        pkg.setRev(cursor.getInt(2));
        pkg.setReleaseDate(cursor.getString(3));
        pkg.setEndDate(cursor.getString(4));
        pkg.setAllTime(cursor.getInt(5));
        pkg.setDownloaded(cursor.getInt(6) != 0);
        pkg.setValid(cursor.getInt(7) != 0);
        pkg.setPackageName(cursor.getString(8));
        return pkg;
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // IF NOT EXISTS leaves an existing table as it is, so columns added here do not reach a
        // table that already exists.
        sb.append("CREATE TABLE IF NOT EXISTS " + PackageDAO.TABLE_NAME + "(");
        sb.append("id INTEGER PRIMARY KEY NOT NULL, ");
        sb.append(PackageDAO.COLUMN_PERIOD + " INTEGER, ");
        sb.append(PackageDAO.COLUMN_REV + " INTEGER, ");
        sb.append(PackageDAO.COLUMN_RELEASE_DATE + " TEXT, ");
        sb.append(PackageDAO.COLUMN_END_DATE + " TEXT, ");
        sb.append(PackageDAO.COLUMN_DOWNLOADED + " INTEGER, ");
        sb.append(PackageDAO.COLUMN_ALL_TIME + " INTEGER, ");
        sb.append(PackageDAO.COLUMN_VALID + " INTEGER, ");
        sb.append(PackageDAO.COLUMN_NAME + " TEXT NOT NULL DEFAULT '');");
        db.execSQL(sb.toString());
    }

    /**
     * Deletes every stored package with its files, as deletePackage does; with keepDefault the
     * bundled package 0 stays.
     */
    public void deleteAll(boolean keepDefault) {
        // getAllPackages returns only rows with valid = 1, so packages flagged invalid are not
        // visited. With keepDefault false every visited package is deleted; with keepDefault true
        // only ids above 0 are deleted.
        for (Package pkg : getAllPackages()) {
            if (!keepDefault || pkg.getId() > 0) {
                deletePackage(pkg);
            }
        }
    }

    @Override
    public boolean deleteAllRows() {
        // Only package rows are removed; relations, slides, files and deletion records stay.
        // Returns true when at least one row went.
        return mDatabase.delete(TABLE_NAME, null, null) > 0;
    }
}
