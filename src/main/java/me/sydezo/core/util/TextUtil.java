/*
 * Accepts an id only when it is non-null and consists of one or more digits.
 */
package me.sydezo.core.util;

public class TextUtil {

	// user ids are digits
	public static boolean isValidId(String id) {
		return id != null && id.matches("\\d+");
	}

}
