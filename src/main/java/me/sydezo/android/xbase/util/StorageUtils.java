/*
 * Adds Android storage helpers to FileUtil: locating external storage, reading asset text, and
 * building folder paths under external storage.
 */
package me.sydezo.android.xbase.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import me.sydezo.core.util.FileUtil;

public class StorageUtils extends FileUtil {

	public static File getExternalStorageDir() {
		String status = Environment.getExternalStorageState();
		// Returns null unless external storage is mounted.
		if (status.equals(Environment.MEDIA_MOUNTED))
			return Environment.getExternalStorageDirectory();
		return null;
	}

	public static String readAssetText(Context context, String filename) {
		String result = null;
		try {
			InputStream input = context.getResources().getAssets()
					.open(filename);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(input, "UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			// readLine strips line ends, so each line is given a "\n" back.
			while ((line = reader.readLine()) != null) {
				buffer.append(line).append("\n");
			}
			reader.close();
			result = buffer.toString();
		} catch (IOException e) {
			// On a read failure the error is logged and null is returned.
			ErrorLogger.logException(context, e);
		}
		return result;
	}

	public static String getAppDirectory() {
		return getDirectory(AppConfig.storageFolder);
	}

	public static String getDirectory(final String path) {
		// A null storage dir or path is concatenated as the text null; makeDirs runs on the
		// slash-terminated path before it is returned.
		String filePath = getExternalStorageDir() + "/" + path + "/";
		makeDirs(filePath);
		return filePath;
	}
	
}
