/*
 * Static path-based file helpers: readText loads a whole file as UTF-8 text, and write and
 * appendText store text the same way.
 */
package me.sydezo.core.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Text files by path, UTF-8.
 */
public class FileUtil {

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static void makeDirs(String path) {
		// Creates missing parent folders too; the boolean result of mkdirs is not checked.
		new File(path).mkdirs();
	}

	/**
	 * Null when the file does not exist.
	 */
	public static String readText(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		try {
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return new String(data, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// A read error also returns null, so callers cannot tell it from a missing file.
			return null;
		}
	}

	public static void write(String path, String text, boolean append) {
		try {
			// append false truncates an existing file before writing.
			Writer out = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
			out.write(text);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void appendText(String path, String text) {
		write(path, text, true);
	}

}
