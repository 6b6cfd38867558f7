/*
 * Reads and writes Retailer rows (_id, name) in the "retailer" SQLite table through the shared
 * helper. Call open() before any query, because mDatabase stays null until then, and call close()
 * when done. Each read maps a cursor row to a Retailer through cursorToRetailer.
 */
package com.lge.push.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lge.push.model.Retailer;

import java.util.ArrayList;
import java.util.List;

public class RetailerDAO {
	private SQLiteDatabase mDatabase;
	private MySQLiteHelper mDbHelper;
	/**
	 * The column order here fixes the cursor indexes used below: 0 is _id and 1 is name.
	 */
	private String[] mAllColumns = { "_id",
			"name" };

	public RetailerDAO(Context context) {
		mDbHelper = new MySQLiteHelper(context);
	}
	
	public void open() throws SQLException {
		mDatabase = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * The caller supplies _id, so the table does not generate it. A duplicate id makes the insert
	 * fail.
	 */
	public Retailer createRetailer(int id, String name) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("name", name);
		// The row is read back by the returned id, which for this table is the given _id; if the
		// insert fails the id is -1, no row matches and null is returned.
		long insertId = mDatabase.insert("retailer", null,
				values);
		Cursor cursor = mDatabase.query("retailer",
				mAllColumns, "_id" + " = " + insertId, null,
				null, null, null);
		Retailer newRetailer = cursor.moveToFirst() ? cursorToRetailer(cursor) : null;
		cursor.close();
		return newRetailer;
	}

	public void deleteRetailer(Retailer retailer) {
		long id = retailer.getId();
		// Deletes by id only, so the name in the passed object is ignored. An unknown id deletes
		// nothing.
		mDatabase.delete("retailer", "_id"
				+ " = " + id, null);
	}

	/**
	 * Returns null when no row has this id.
	 */
	public Retailer getRetailer(int id) {
		Retailer retailer = null;
		
		Cursor cursor = mDatabase.query("retailer", mAllColumns, "_id=" + id, null, null, null, null, null);
		if(cursor != null && cursor.moveToFirst())
		{
			cursor.moveToFirst();
			retailer = new Retailer(cursor.getInt(0), cursor.getString(1));
			
		}
		cursor.close();
		
		return retailer;
	}
	public List<Retailer> getAllRetailer() {
		List<Retailer> retaielers = new ArrayList<Retailer>();

		Cursor cursor = mDatabase.query("retailer",
				mAllColumns, null, null, null, null, null);

		// On an empty table the cursor is already past the end, so the loop does not run and an
		// empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Retailer retailer = cursorToRetailer(cursor);
			retaielers.add(retailer);
			cursor.moveToNext();
		}
		cursor.close();
		return retaielers;
	}
	
	/**
	 * Returns the number of rows changed. This is 0 when no row has the retailer's id, and then no
	 * row is inserted.
	 */
	public int updateRetailer(Retailer retailer) {
	    ContentValues values = new ContentValues();
	    values.put("_id", retailer.getId());
	    values.put("name", retailer.getName());

	    return mDatabase.update("retailer", values,
	    		"_id" + "=" + retailer.getId(), null);
	}

	private Retailer cursorToRetailer(Cursor cursor) {
		return new Retailer(cursor.getInt(0), cursor.getString(1));
	}
}
