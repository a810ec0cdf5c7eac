/*
 * Static wrapper around one SharedPreferences instance: init must run before any other method,
 * since every method uses the field it sets, and each put applies its change at once.
 */
package me.sydezo.android.xbase.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

/**
 * The app's settings file (AppConfig.SETTINGS_NAME); objects are kept as JSON text.
 */
public class PreferenceStore {

	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getSharedPreferences(AppConfig.SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor() {
		// Changes made through this editor stay pending until the caller applies or commits them.
		return preferences.edit();
	}

	public static String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public static void putString(String key, String value) {
		// apply updates memory right away and writes to disk in the background, so a following get
		// sees the value.
		preferences.edit().putString(key, value).apply();
	}

	public static int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public static void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	/**
	 * A list comes back as a JSONArray (a List), a map as a JSONObject (a Map).
	 */
	public static Object getObject(String key, Object defaultValue) {
		String json = preferences.getString(key, null);
		return json == null ? defaultValue : JSON.parse(json);
	}

	public static void putObject(String key, Object value) {
		// Stored as a string, so getString on the same key returns the JSON text.
		putString(key, JSON.toJSONString(value));
	}

}
