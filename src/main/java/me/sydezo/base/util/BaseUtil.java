/*
 * Static conversions on top of StringUtil for values pulled out of parsed JSON.
 */
package me.sydezo.base.util;

import java.util.List;

import me.sydezo.http.StringUtil;

/**
 * Conversions of values taken out of JSON maps; isEmpty, isEqual and toInt come from StringUtil.
 */
public class BaseUtil extends StringUtil {

	/**
	 * The value as text, or defaultValue when it is missing or empty.
	 */
	public static String toText(Object value, String defaultValue) {
		return isEmpty(value) ? defaultValue : value.toString();
	}

	public static long parseLong(Object value) {
		// value.toString() fails on null, and text that is not a number throws
		// NumberFormatException.
		return Long.parseLong(value.toString());
	}

	public static double toDouble(Object value) {
		return Double.parseDouble(value.toString());
	}

	public static String join(List list, String separator) {
		StringBuilder text = new StringBuilder();
		// An empty list gives an empty string; a null element appears as the text null.
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(list.get(i));
		}
		return text.toString();
	}

}
