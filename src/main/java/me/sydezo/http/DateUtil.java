/*
 * Formats Dates with fixed patterns in the default time zone and does day arithmetic on
 * milliseconds. Every formatter goes through format(Date, String), which builds a new
 * SimpleDateFormat on each call, so no formatter instance is shared.
 */
package me.sydezo.http;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * One day is 86,400,000 ms; daylight-saving shifts are not taken into account.
     */
    public static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm");
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String formatDateTime(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    // 用作文件名
    public static String formatTimestamp(Date date) {
        // The result is 17 digits down to the millisecond, with no separators to escape in a file
        // name.
        return format(date, "yyyyMMddHHmmssSSS");
    }

    // key of the day: the key followed by today's date, e.g. "qq20240131"
    public static String formatKey(String key) {
        return key + format(new Date(), "yyyyMMdd");
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    // millis of the date plus the days
    public static long addDays(Date date, int days) {
        // Multiplying by the long DAY_MILLIS widens days to long, so large counts do not overflow
        // int; negative days move back in time.
        return date.getTime() + days * DAY_MILLIS;
    }

    // days from now to end, both millis as text; a part of a day counts as a day
    public static int remainingDays(String end, String now) {
        // The double division keeps the fraction for ceil: 1.5 days left gives 2, exactly 0 gives
        // 0, and 0.5 days past the end gives -0.0, which casts to 0. Text that is not a long
        // throws.
        return (int) Math.ceil((Long.parseLong(end) - Long.parseLong(now)) / (double) DAY_MILLIS);
    }

}
