/*
 * Keeps a record of each deleted package as an (id, revision) pair. PackageDAO writes a record
 * when it deletes a package and looks one up when it validates a package, so a revision that was
 * deleted is not accepted again.
 */
package com.lge.advertisementwidget.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lge.advertisementwidget.model.Package;

public class PackageDeletedDAO extends AbstractDAO {

    public static final String TABLE_NAME = "packageDeleted";
    public static final String COLUMN_PKG_ID = "package_id";
    public static final String COLUMN_REV_ID = "rev_id";

    private String[] mAllColumns = {"id", COLUMN_PKG_ID,
            COLUMN_REV_ID};

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (");
        // The surrogate autoincrement id is the only key, so the same (package, rev) pair can be
        // stored more than once.
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
        sb.append(COLUMN_PKG_ID + " INTEGER, ");
        sb.append(COLUMN_REV_ID + " INTEGER);");

        db.execSQL(sb.toString());
    }

    public boolean addPackage(Package pkg) {
        return addPackage(pkg.getId(), pkg.getRev());
    }

    public boolean addPackage(long id, int rev) {
        ContentValues packageDeletedValues = new ContentValues();
        packageDeletedValues.put(COLUMN_PKG_ID, id);
        packageDeletedValues.put(COLUMN_REV_ID, rev);

        // CONFLICT_NONE with no unique constraint on the pair means a repeat call adds another
        // row; the result is false only when the insert returns -1.
        long result = mDatabase.insertWithOnConflict(PackageDeletedDAO.TABLE_NAME,
                null, packageDeletedValues,
                SQLiteDatabase.CONFLICT_NONE);

        return result != -1;
    }

    public boolean packageHasDeleted(Package pkg) {
        return packageHasDeleted(pkg.getId(), pkg.getRev());
    }

    public boolean packageHasDeleted(long pkgId, int revId) {
        // Both the package id and the revision must match; for example, a record for (5, 3) makes
        // (5, 3) true and (5, 4) false.
        Cursor cursor = mDatabase.query(PackageDeletedDAO.TABLE_NAME, mAllColumns, COLUMN_PKG_ID
                + " = " + pkgId + " and " + COLUMN_REV_ID + " = " + revId, null, null, null, null);

        boolean hasDeleted = false;
        if (cursor != null) {
            hasDeleted = cursor.getCount() > 0;
            cursor.close();
        }
        return hasDeleted;
    }

    @Override
    public boolean deleteAllRows() {
        // don't use
        return false;
    }
}
