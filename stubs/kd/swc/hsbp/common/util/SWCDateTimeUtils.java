/*
 * Replacement of the SWC base library's date helper: formats and parses dates with java.text patterns.
 */
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SWCDateTimeUtils {

    private SWCDateTimeUtils() {
    }

    /** The date as yyyy-MM-dd, without its time of day; null for null. */
    public static String getDateStrWithoutMin(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The date as yyyy-MM-dd; null for null. */
    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** The date in the given java.text pattern; null for null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** A yyyy-MM-dd text as a date. */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /** A text in the given java.text pattern as a date; a ParseException when it does not match. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /** Whether the first date's day is before the second's (times of day ignored). */
    public static boolean dayBefore(Date date, Date other) {
        return formatDate(date).compareTo(formatDate(other)) < 0;
    }

    /** Whether the first date's day is after the second's (times of day ignored). */
    public static boolean dayAfter(Date date, Date other) {
        return formatDate(date).compareTo(formatDate(other)) > 0;
    }

    /** Whether both dates fall on the same day. */
    public static boolean dayEquals(Date date, Date other) {
        return formatDate(date).equals(formatDate(other));
    }
}
