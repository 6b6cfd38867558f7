package com.lge.advertisementwidget.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lge.advertisementwidget.model.Click;

import java.util.ArrayList;
import java.util.List;

/**
 * The click database DAO
 */
public class ClickDAO extends AbstractDAO {

    public static final String TABLE_NAME = "click";
    public static final String COLUMN_BANNER_ID = "banner_id";
    public static final String COLUMN_SLIDE_ID = "slide_id";
    public static final String COLUMN_PACKAGE_ID = "package_id";
    public static final String COLUMN_HAS_SENT = "has_sent";

    /**
     * The order here fixes the indexes read in cursorToClick.
     */
    private String[] mAllColumns = { COLUMN_ID, COLUMN_BANNER_ID, COLUMN_SLIDE_ID, COLUMN_PACKAGE_ID, COLUMN_HAS_SENT};

    /**
     * Always returns false and deletes nothing; clicks are kept whatever this is called on.
     */
    @Override
    public boolean deleteAllRows() {
        return false;
    }

    /**
     * Method responsible to create the table.
     * @param pDb The current {@link SQLiteDatabase}
     */
    public static void createTable(SQLiteDatabase pDb) {
        StringBuilder createTableCommand = new StringBuilder();
        createTableCommand.append("CREATE TABLE IF NOT EXISTS ")
                .append(TABLE_NAME).append("(")
                .append(COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
                .append(COLUMN_BANNER_ID + " INTEGER, ")
                .append(COLUMN_SLIDE_ID + " INTEGER, ")
                .append(COLUMN_PACKAGE_ID + " INTEGER, ")
                .append(COLUMN_HAS_SENT + " INTEGER);");
        pDb.execSQL(createTableCommand.toString());
    }

    /**
     * Insert a click into database.
     * @param pClick The click to save.
     * @return true if the click was inserted.
     */
    public boolean saveClick(Click pClick) {
        boolean response = false;
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_BANNER_ID, pClick.getBannerID());
        contentValues.put(COLUMN_SLIDE_ID, pClick.getSlideID());
        contentValues.put(COLUMN_PACKAGE_ID, pClick.getPackageID());
        // has_sent is stored as an INTEGER: 0 for not sent, 1 for sent.
        contentValues.put(COLUMN_HAS_SENT, 0);//false

        long id = mDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_NONE);
        if (id != -1) {
            pClick.setId(id);
            response = true;
        }
        return response;
    }

    /**
     * Get a specific click by id.
     * @param pId The click id.
     * @return a Click, or null if there is none.
     */
    public Click getClickByID(long pId) {
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, COLUMN_ID + " = " + pId , null, null, null, null);
        if (cursor == null) {
            return null;
        }
        Click click = null;
        if (cursor.moveToFirst()) {
            click = cursorToClick(cursor);
        }
        cursor.close();
        return click;
    }

    /**
     * Get all clicks that has not been sent yet.
     * @return List<Click> not sent list.
     */
    public List<Click> getClickNotSent() {
        List<Click> clickList = new ArrayList<>();
        // Rows with a NULL has_sent do not match "= 0" and are never returned.
        Cursor cursor = mDatabase.query(TABLE_NAME, mAllColumns, COLUMN_HAS_SENT + " = 0", null, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Click click = cursorToClick(cursor);
                    clickList.add(click);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor when the loop threw before reaching close(). The clicks read
                // up to that point are still returned.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return clickList;
    }

    /**
     * Parser helper method, cursor to Click.
     * @param pCursor The cursor positioned on a click row.
     * @return The click.
     */
    private Click cursorToClick(Cursor pCursor) {
        Click click = new Click();
        click.setId(pCursor.getLong(0));
        click.setBannerID(pCursor.getLong(1));
        click.setSlideID(pCursor.getLong(2));
        click.setPackageID(pCursor.getLong(3));
        // Any positive value counts as sent; 0, and NULL (read as 0), count as not sent.
        if (pCursor.getLong(4) > 0) {
            click.setHasSent(true);
        } else {
            click.setHasSent(false);
        }
        return click;
    }

    /**
     * Update a click.
     * @param pClick The click to update.
     */
    public void updateClick(Click pClick) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_BANNER_ID,pClick.getBannerID());
        contentValues.put(COLUMN_SLIDE_ID,pClick.getSlideID());
        contentValues.put(COLUMN_PACKAGE_ID,pClick.getPackageID());
        if (pClick.hasSent()) {
            contentValues.put(COLUMN_HAS_SENT,1);//true
        } else {
            contentValues.put(COLUMN_HAS_SENT,0);//false
        }

        // Matches on the row id only, so pClick must come from the database or from saveClick. A
        // click without an id updates nothing.
        mDatabase.update(TABLE_NAME, contentValues, "id=" + pClick.getId(), null);
    }

}
