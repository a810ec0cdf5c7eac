/*
 * Offers null-tolerant checks and conversions for loosely typed values such as JSON fields,
 * working on each value's text form. The two static word fields are shared state that the login
 * code fills.
 */
package me.sydezo.http;

public class StringUtil {

    // 敏感词, filled at login
    public static String badCn;
    public static String badPinyin;

    // null, or text that is empty or blank
    public static boolean isEmpty(Object value) {
        // Because of the trim, "   " counts as empty, and so does any object whose toString is
        // blank.
        return value == null || value.toString().trim().length() == 0;
    }

    // compared as text, so 1 equals "1" and true equals "true"
    public static boolean isEqual(Object a, Object b) {
        return String.valueOf(a).equals(String.valueOf(b));
    }

    public static boolean isNumeric(String value) {
        return value != null && value.matches("\\d+");
    }

    // an image address that is no local file: http, or a drawable id (the add-image tile)
    public static boolean isUrl(String path) {
        // Text starting with "http" passes, which covers "https" as well.
        return path != null && (path.startsWith("http") || isNumeric(path));
    }

    public static int toInt(Object value) {
        // Parsing through double accepts "3.0" and truncates "3.9" to 3. Null throws
        // NullPointerException and non-numeric text throws NumberFormatException.
        return (int) Double.parseDouble(value.toString());
    }

    public static int toInt(Object value, int defaultValue) {
        try {
            // Any failure, including a null value, yields the default.
            return toInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

}
