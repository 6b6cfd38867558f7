/*
 * Wraps one SharedPreferences file, named after the app package and private to it, behind a single
 * lazily created instance. Each put writes one key and commits it, and each get falls back to a
 * fixed default when the key is absent.
 */
package br.ufc.great.termsandconditionslib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesUtil {
	
	static SharedPreferences sPrefs;
	static SharedPreferencesUtil sPrefsUtil;
	
	SharedPreferencesUtil(Context context) {
		sPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * The first context passed picks the file; later calls return that same instance and ignore
	 * their context.
	 */
	public static SharedPreferencesUtil getPreferences(Context context) {
		if (sPrefsUtil == null)
			sPrefsUtil = new SharedPreferencesUtil(context);
		
		return sPrefsUtil;
	}

	public void putStringValue(String key, String data) {
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putString(key, data);
		editor.commit();
	}
	
	public void putIntValue(String key, int value) {
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void putBooleanValue(String key, boolean value) {
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public boolean getBooleanValue(String key) {
		return sPrefs.getBoolean(key, false);
	}
	
	public boolean getBooleanValue(String key, boolean defaultValue) {
		return sPrefs.getBoolean(key, defaultValue);
	}
	
	public String getStringValue(String key) {
		// Gives "" for a missing key, so a missing value and a stored empty string look the same.
		return sPrefs.getString(key, "");
	}
	
	public int getIntValue(String key) {
		// Gives -1 when no int is stored, so a stored -1 and a missing key look the same.
		return sPrefs.getInt(key, -1);
	}
	
}
