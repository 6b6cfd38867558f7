/*
 * Opens the widget's SQLite database as a lazily created singleton and defines its schema.
 * onCreate makes the seven tables, then unpacks the density-specific asset archive on a background
 * task and asks the widgets to refresh once it finishes. onUpgrade re-runs every table's create
 * step so missing tables appear. For databases at version 5 or lower, it also adds the newer name,
 * type and short url columns.
 */
package com.lge.advertisementwidget.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.core.manager.FileManager;
import com.lge.advertisementwidget.database.dao.BannerDAO;
import com.lge.advertisementwidget.database.dao.ClickDAO;
import com.lge.advertisementwidget.database.dao.PackageDAO;
import com.lge.advertisementwidget.database.dao.PackageDeletedDAO;
import com.lge.advertisementwidget.database.dao.PackageHasSlideDAO;
import com.lge.advertisementwidget.database.dao.SlideDAO;
import com.lge.advertisementwidget.database.dao.SlideHasBannerDAO;
import com.lge.advertisementwidget.util.UserInformation;

import java.io.IOException;
import java.io.InputStream;

/**
 * The widget sqlite database.
 */

public class WidgetDatabase extends SQLiteOpenHelper {

    private static final String TAG = "WidgetDatabase";

    private static final String DATABASE_NAME = "WidgetLGDatabase.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version on the
     * next open.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String ZIP_FILE = ".zip";

    /**
     * Created on the first getInstance call; the DAOs get their writable database through this
     * instance.
     */
    private static WidgetDatabase sWidgetDataBase; //Singleton Instance

    /**
     * Method responsible to get an singleton db instance.
     * @return The singleton instance.
     */
    public static WidgetDatabase getInstance() {
        if (sWidgetDataBase == null) {
            // Built from the application context, so the helper's lifetime matches the
            // application's rather than any caller's.
            sWidgetDataBase = new WidgetDatabase(WidgetApplication.getInstance().
                    getApplicationContext());
        }
        return sWidgetDataBase;
    }

    /**
     * Method responsible to create the database.
     * @param pContext The current context.
     */
    public WidgetDatabase(Context pContext) {
        super(pContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** @see android.database.sqlite.SQLiteOpenHelper#onCreate(SQLiteDatabase) */
    @Override
    public void onCreate(SQLiteDatabase pDatabase) {

        PackageDAO.createTable(pDatabase);
        PackageHasSlideDAO.createTable(pDatabase);
        SlideDAO.createTable(pDatabase);
        SlideHasBannerDAO.createTable(pDatabase);
        BannerDAO.createTable(pDatabase);
        ClickDAO.createTable(pDatabase);
        PackageDeletedDAO.createTable(pDatabase);

        // Unzip the bundled asset archive for the device density, then refresh the widgets
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AssetManager assets = WidgetApplication.getInstance()
                        .getApplicationContext().getAssets();
                try {
                    // The asset name is the density value followed by ".zip". A missing or
                    // unreadable archive throws IOException, which is only printed, so
                    // onPostExecute still runs.
                    InputStream is = assets.open(UserInformation.getDeviceDensity() + ZIP_FILE);
                    FileManager.getInstance().unzip(is, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // Runs on the main thread after the unzip attempt, whether or not it succeeded.
                AbstractWidgetLGProvider.notifyUpdates();
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /** @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int) */
    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {

        Log.d(TAG, "onUpgrade - Create tables if they not exists!");
        // The table creation steps are repeated here so that a database missing any table gets it
        // with the current schema.
        PackageDAO.createTable(pDatabase);
        PackageHasSlideDAO.createTable(pDatabase);
        SlideDAO.createTable(pDatabase);
        SlideHasBannerDAO.createTable(pDatabase);
        BannerDAO.createTable(pDatabase);
        ClickDAO.createTable(pDatabase);
        PackageDeletedDAO.createTable(pDatabase);

        // Upgrading from version 5 to 6 runs these ALTERs once; opening a database already at
        // version 6 skips them. The NOT NULL columns need DEFAULT values because SQLite cannot add
        // a NOT NULL column without one.
        if (pOldVersion <= 5) {
            Log.d(TAG, "\t onUpgrade - Alter banner table");

            pDatabase.execSQL("ALTER TABLE " + BannerDAO.TABLE_NAME + " ADD COLUMN " + BannerDAO.COLUMN_SHORT_URL + " TEXT NOT NULL DEFAULT '';");
            // The type default comes from BannerDAO.getDefaultType, the same value createTable
            // uses, so upgraded and newly created banner rows get the same type.
            pDatabase.execSQL("ALTER TABLE " + BannerDAO.TABLE_NAME + " ADD COLUMN " + BannerDAO.COLUMN_TYPE + " INTEGER NOT NULL DEFAULT " + BannerDAO.getDefaultType() + ";");
            pDatabase.execSQL("ALTER TABLE " + BannerDAO.TABLE_NAME + " ADD COLUMN " + BannerDAO.COLUMN_NAME + " TEXT NOT NULL DEFAULT '';");


            Log.i(TAG, "\t onUpgrade - Alter slide table");
            pDatabase.execSQL("ALTER TABLE slide ADD COLUMN slide_name TEXT NOT NULL DEFAULT '';");

            Log.i(TAG, "\t onUpgrade - Alter package table");
            pDatabase.execSQL("ALTER TABLE package ADD COLUMN package_name TEXT NOT NULL DEFAULT '';");
        }


    }
}
