package com.lge.advertisementwidget.database.dao;

import android.database.sqlite.SQLiteDatabase;

import com.lge.advertisementwidget.database.WidgetDatabase;

/**
 * Basic parent class for all other DAO's.
 */
public abstract class AbstractDAO {

    /**
     * Every DAO table uses these two names, and the cursor parsers expect id at index 0 and
     * server_id at index 1.
     */
    public static final String COLUMN_ID        = "id";
    public static final String COLUMN_SERVER_ID = "server_id";

    // SQLiteDatabase, reference
    protected SQLiteDatabase mDatabase;

    /**
     * The default AbstractDAO constructor.
     */
    protected AbstractDAO() {
        // All DAOs share one writable connection held by the singleton helper. The first DAO
        // created may trigger onCreate or onUpgrade.
        this.mDatabase = WidgetDatabase.getInstance().getWritableDatabase();
    }

    /**
     * @return true if the database successfully deleted all the rows.
     */
    public abstract boolean deleteAllRows();
}
