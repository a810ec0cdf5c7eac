/*
 * Stores strings and JSON values as Codec-encoded text through StorageUtils, keyed by name, and
 * reads them back by decoding and parsing. Reads give null when nothing is read or parsing fails.
 */
package me.sydezo.android.xbase.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import me.sydezo.core.util.Codec;

public class JsonStore {

	private JsonStore() {
	}

	public static String readString(final String key) {
		String string = StorageUtils.readText(key);
		// A null from readText is returned as is, skipping decoding.
		return string != null ? new String(Codec.decode(string)) : string;
	}

	public static JSONObject readJsonObject(final String key) {
		String s = readString(key);
		if (s == null)
			return null;

		try {
			// Any parse failure is swallowed and reported as null, the same as a missing entry.
			return JSONObject.parseObject(s);

		} catch (final Exception e) {
		}

		return null;
	}

	public static JSONArray readJsonArray(final String key) {
		String s = readString(key);
		if (s == null)
			return null;

		try {
			return JSONObject.parseArray(s);

		} catch (final Exception e) {
		}

		return null;
	}

	public static void writeString(final String key, final String string) {
		// getBytes here and new String in readString both use the default charset, so the text
		// round-trips.
		StorageUtils.write(key, Codec.encode(string.getBytes()), false);
	}

	public static void writeObject(final String key, final Object object) {
		writeString(key, JSON.toJSONString(object));
	}

	public static boolean isStored(final String key) {
		return StorageUtils.exists(key);
	}

	public static boolean fileExists(final String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

}
