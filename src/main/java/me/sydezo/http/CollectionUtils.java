/*
 * Finds and orders rows held as Maps in a List by the value under one key. indexOf compares each
 * row's value as text, and findByKey returns the row it points to. sortByKey reorders the caller's
 * own list numerically, ascending or descending.
 */
package me.sydezo.http;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Helpers over lists of Maps (rows of server JSON) and Maps.
 */
public class CollectionUtils {

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * Index of the first Map whose value under key, as text, equals value; -1 when none.
     */
    public static int indexOf(List list, String key, String value) {
        // Every element must be a Map or the cast throws. A missing key gives null, which
        // String.valueOf turns into "null", so a value of "null" matches such a row.
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(((Map) list.get(i)).get(key)).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public static Object findByKey(List list, String key, String value) {
        int index = indexOf(list, key, value);
        // indexOf reports no match as -1, which becomes null here, so callers test the result for
        // null.
        return index == -1 ? null : list.get(index);
    }

    /**
     * Sorts in place by the key's numeric value (e.g. millis); a missing value counts as 0.
     */
    public static void sortByKey(List list, final String key, final boolean asc) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Both values are parsed from their text, so a Long and the same number as a
                // string compare equal. Text that is not a number throws NumberFormatException out
                // of the sort.
                int result = Double.compare(number(((Map) o1).get(key)), number(((Map) o2).get(key)));
                // Negating gives descending order. Collections.sort is stable, so rows with equal
                // values keep their relative order either way.
                return asc ? result : -result;
            }
        });
    }

    private static double number(Object value) {
        return value == null ? 0 : Double.parseDouble(value.toString());
    }

}
