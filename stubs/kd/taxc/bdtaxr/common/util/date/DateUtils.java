/* Replacement for the sibling module kd.taxc.bdtaxr: date parsing, formatting and month/day bounds. */
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final String DATE = "yyyy-MM-dd";

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /** Parses the text with the pattern; text after the pattern's part is ignored; null stays null. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (" + pattern + "): " + text, e);
        }
    }

    /** The day of a "yyyy-MM-dd..." text, at midnight. */
    public static Date stringToDate(String text) {
        return stringToDate(text, DATE);
    }

    /** A "yyyy-MM-dd HH:mm:ss" text with its time, or a "yyyy-MM-dd" text at midnight. */
    public static Date stringToDate2(String text) {
        return stringToDate(text, text != null && text.trim().length() > DATE.length() ? DATE_TIME : DATE);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** "yyyy-MM-dd". */
    public static String format(Date date) {
        return format(date, DATE);
    }

    /** The first day of the date's month, at midnight. */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = dayStart(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The last day of the date's month, at 23:59:59.999 (so that a bound on it takes in the whole day). */
    public static Date getLastDateOfMonth(Date date) {
        Calendar c = dayStart(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** The date at 00:00:00.000. */
    public static Date getDayFirst(Date date) {
        return dayStart(date).getTime();
    }

    /** The date at 23:59:59.999. */
    public static Date getDayLast(Date date) {
        Calendar c = dayStart(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /** "month", "quarter" or "year" for a span of 1, 3 or 12 calendar months; otherwise (or without dates) null. */
    public static String getTaxLimit(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        Calendar s = dayStart(start);
        Calendar e = dayStart(end);
        int months = (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
        return months == 1 ? "month" : months == 3 ? "quarter" : months == 12 ? "year" : null;
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
