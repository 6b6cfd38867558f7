/*
 * Maps packages to slides through a join table keyed by (package id, slide id), with an ordering
 * position on each pair. PackageDAO reads it to attach slides to packages, to remove a package's
 * relations and slides, and to pick the slides of packages in their date window; SlideDAO reads it
 * to find a slide's package.
 */
package com.lge.advertisementwidget.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lge.advertisementwidget.model.PackageHasSlide;

import java.util.ArrayList;
import java.util.List;

public class PackageHasSlideDAO extends AbstractDAO {

    public static final String TABLE_NAME = "package_has_slide";
    public static final String COLUMN_PACKAGE_ID = "package_id";
    public static final String COLUMN_SLIDE_ID = "slide_id";
    public static final String COLUMN_POSITION = "position";

    private String[] mAllColumns = {
            COLUMN_PACKAGE_ID, COLUMN_SLIDE_ID, COLUMN_POSITION
    };

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME);
        sb.append("(" + COLUMN_PACKAGE_ID + " INTEGER NOT NULL,");
        sb.append(COLUMN_SLIDE_ID + " INTEGER NOT NULL,");
        sb.append(COLUMN_POSITION + " INTEGER, ");
        // The composite key allows a slide to appear in a package once, while the same slide id
        // may belong to several packages.
        sb.append("PRIMARY KEY(" + COLUMN_PACKAGE_ID + ", " + COLUMN_SLIDE_ID + "));");
        db.execSQL(sb.toString());
    }

    public boolean createPackageHasSlide(PackageHasSlide packageHasSlide) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_PACKAGE_ID, packageHasSlide.getPackageId());
        values.put(COLUMN_SLIDE_ID, packageHasSlide.getSlideId());
        values.put(COLUMN_POSITION, packageHasSlide.getPosition());

        // Replacing on the (package, slide) key means that storing the same pair again updates its
        // position instead of adding a row.
        long idInsercao = mDatabase.insertWithOnConflict(TABLE_NAME, null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return idInsercao > 0;
    }

    /**
     * Returns every relation of one package, or an empty list when it has none;
     * PackageDAO.getValidSlideIds relies on the empty list for a package with no slides.
     */
    public List<PackageHasSlide> getPackageHasSlide(long id) {
        List<PackageHasSlide> packageHasSlide = new ArrayList<PackageHasSlide>();
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, COLUMN_PACKAGE_ID + " = " + id,
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Log.d("PackageHasSlideDAO", "getPackageHasSlide get");
            PackageHasSlide phs = cursorToPackageHasSlide(cursor);
            packageHasSlide.add(phs);
            cursor.moveToNext();
        }
        cursor.close();
        return packageHasSlide;
    }

    public boolean deletePackageHasSlideByPackage(PackageHasSlide pkgSlide) {
        return deletePackageHasSlideByPackage(pkgSlide.getPackageId());
    }

    /**
     * One statement removes all relations of the package, and the result is true when any row was
     * deleted.
     */
    public boolean deletePackageHasSlideByPackage(long id) {
        return mDatabase.delete(TABLE_NAME, COLUMN_PACKAGE_ID + " = " + id, null) > 0;
    }

    /**
     * Takes the first matching row when the slide belongs to several packages. It returns 0 when
     * none match, which is the same id as the bundled package, so an unlinked slide resolves to
     * package 0. For example, slide 9 with no relation gives 0, and getSlideWaitingTime then reads
     * package 0's period.
     */
    public long getPackageIdFromSlideId(long slideId) {
        Cursor cursor = mDatabase.query(TABLE_NAME, new String[] {
                COLUMN_PACKAGE_ID
        }, COLUMN_SLIDE_ID + " = " + slideId, null, null, null, null);
        cursor.moveToFirst();
        long packageId = 0;
        if (!cursor.isAfterLast()) {
            packageId = cursor.getLong(0);
        }
        cursor.close();
        return packageId;
    }

    /**
     * Loads relations for all packages with no filter or ordering; PackageDAO filters them against
     * its own list.
     */
    public List<PackageHasSlide> getAllPackageHasSlides() {
        List<PackageHasSlide> packageHasSlides = new ArrayList<PackageHasSlide>();

        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PackageHasSlide packageHasSlide = cursorToPackageHasSlide(cursor);
            packageHasSlides.add(packageHasSlide);
            cursor.moveToNext();
        }
        cursor.close();
        return packageHasSlides;
    }

    /**
     * Indices follow mAllColumns: package id, slide id, position.
     */
    private PackageHasSlide cursorToPackageHasSlide(Cursor cursor) {
        PackageHasSlide packageHasSlide = new PackageHasSlide();
        packageHasSlide.setPackageId(cursor.getLong(0));
        packageHasSlide.setSlideId(cursor.getInt(1));
        packageHasSlide.setPosition(cursor.getInt(2));
        return packageHasSlide;
    }

    @Override
    public boolean deleteAllRows() {
        // Clears every relation but leaves package and slide rows.
        return mDatabase.delete(TABLE_NAME, null, null) > 0;
    }
}
