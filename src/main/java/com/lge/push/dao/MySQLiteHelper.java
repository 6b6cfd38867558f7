package com.lge.push.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lge.push.R;
import com.lge.push.model.Message;
import com.lge.push.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Schema helper: onCreate makes the tables and fills state and city; onUpgrade migrates existing
 * data forward.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "push.db";
	/** At least 5: onUpgrade treats older versions as the schema before the message rebuild. */
	private static final int DATABASE_VERSION = 5;

	private final Context mContext;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY, title TEXT NOT NULL, description TEXT NOT NULL, url TEXT NOT NULL, image_path TEXT, timestamp TEXT NOT NULL, readed INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE IF NOT EXISTS \"push_click\" (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"msg_id\" INTEGER, \"msg_url\" TEXT, \"has_sent\" INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS state(_id INTEGER PRIMARY KEY, est_uf TEXT, est_nome TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS city(_id INTEGER PRIMARY KEY, est_id INTEGER, cid_nome TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS retailer(_id INTEGER PRIMARY KEY, name TEXT)");
		loadStatesAndCities(db);
	}

	/**
	 * Fills state and city from the app's data files: state ids are 1..N in file order, the order
	 * the register screen's spinner shows them in, and each city names its state's abbreviation.
	 */
	private void loadStatesAndCities(SQLiteDatabase db) {
		Map<String, Long> stateIds = new HashMap<String, Long>();
		try {
			for (String[] state : readRows(R.raw.states)) {
				ContentValues values = new ContentValues();
				values.put("_id", stateIds.size() + 1);
				values.put("est_uf", state[0]);
				values.put("est_nome", state[1]);
				stateIds.put(state[0], db.insertOrThrow("state", null, values));
			}
			for (String[] city : readRows(R.raw.cities)) {
				ContentValues values = new ContentValues();
				values.put("est_id", stateIds.get(city[0]));
				values.put("cid_nome", city[1]);
				db.insertOrThrow("city", null, values);
			}
		} catch (IOException e) {
			throw new IllegalStateException("states and cities could not be read", e);
		}
	}

	private List<String[]> readRows(int resource) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				mContext.getResources().openRawResource(resource), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					rows.add(line.split(";", 2));
				}
			}
		}
		return rows;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
		
		// Runs on every upgrade regardless of the old version; IF NOT EXISTS keeps it harmless
		// when push_click already exists.
		db.execSQL("CREATE TABLE IF NOT EXISTS \"push_click\" (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"msg_id\" INTEGER, \"msg_url\" TEXT, \"has_sent\" INTEGER)");
		
		/**
		 * UPGRADE FROM VERSIONS BEFORE 5
		 */
		
		if (oldVersion < 5) { // store all the messages
			Log.d(MySQLiteHelper.class.getName(), "Updating database:");
			
			// Rows are read fully into memory before the table is dropped, so the data survives
			// the schema rebuild. All columns are read, since an older table may lack image_path.
			Cursor cursor = db.query(
					"message",
					null, null, null, null, null, 
					"_id DESC"
			);

			List<Message> messages = new ArrayList<Message>();
			Log.d(MySQLiteHelper.class.getName(), "# Getting messages");
			while (cursor.moveToNext()) { // get all the messages
				String imagePath = "";
				// Older schemas may lack image_path; getColumnIndex returns -1 then, and the empty
				// string is kept instead.
				int indexImagePath = cursor.getColumnIndex("image_path");
				if(indexImagePath != -1){
					imagePath = cursor.getString(indexImagePath);
				}
				Message message = new Message(
						cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("description")),
						cursor.getString(cursor.getColumnIndex("url")),
						imagePath,
						cursor.getString(cursor.getColumnIndex("timestamp")),
						cursor.getInt(cursor.getColumnIndex("readed"))
				);
				messages.add(message);
			}
			cursor.close();
			
			// Dropping and recreating adds the NOT NULL constraints; a null title, description or
			// url makes that row's insert fail, returning -1.
			db.execSQL("DROP TABLE IF EXISTS message");
			db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY, title TEXT NOT NULL, description TEXT NOT NULL, url TEXT NOT NULL, image_path TEXT, timestamp TEXT NOT NULL, readed INTEGER NOT NULL);");
			
			Log.d(MySQLiteHelper.class.getName(), "# Saving messages");
			for(Message message : messages) { // save all the messages
				ContentValues values = new ContentValues();

				values.put("_id", message.getId());
				values.put("title", message.getTitle());
				values.put("description", message.getDescription());
				values.put("url", message.getUrl());
				values.put("image_path", message.getImagePath());
				// The old row's timestamp is kept; only a row without one gets the migration time.
				values.put("timestamp", message.getTimestamp() != null ? message.getTimestamp() : Utils.getDateTime());
				values.put("readed", message.isReaded());
				
				long id = db.insert("message", null, values);
				Log.d(MySQLiteHelper.class.getName(), "\t > message: "+message.toString()+" - id: "+id);
			}
		}
	}

}
